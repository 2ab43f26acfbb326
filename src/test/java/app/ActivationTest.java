package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/**
 * The activation offer posts its order to the service that the Order-URL setting points at. The
 * billing stand-in answers unpaid, so the game shows the refusal and -7 leaves; a paid reply
 * (status 1300, served here by the test alone) activates the game and 5 goes on.
 */
public class ActivationTest {
    @Test
    public void unpaidOrderIsRefusedAndRightSoftKeyLeaves() throws Exception {
        HttpServer server = BillingServer.start(0);
        try {
            GameDriver game = order(server);
            Object activator = game.get(game.get("app.game.GameCanvas", "engine"), "activator");
            assertFalse(((Boolean) game.get("app.game.OrderActivator", "activated")).booleanValue());
            String result = (String) game.call(activator, "getResult", new Object[0]);
            assertTrue(result, result.indexOf("115") >= 0);
            game.press(-7);
            game.frames(10);
            assertFalse(game.running());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void paidOrderActivatesAndGoesBackToTheMenu() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BillingServer.PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] reply = "hRet=0\r\nstatus=1300\r\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        GameDriver game = null;
        try {
            game = order(server);
            assertTrue(((Boolean) game.get("app.game.OrderActivator", "activated")).booleanValue());
            // Entered from the main menu (pendingMenu 2), 5 goes back to it.
            game.set("app.game2.GameScreen", "pendingMenu", new Byte((byte) 2));
            game.press(53);
            game.waitFor("app.game2.GameScreen", "currentState", 2, 5000);
            game.stop();
        } finally {
            if (game != null) {
                game.set("app.game.OrderActivator", "activated", Boolean.FALSE);
            }
            server.stop(0);
        }
    }

    /** Starts the game pointed at the server, and orders from the offer screen (122) with -6. */
    private static GameDriver order(HttpServer server) throws Exception {
        File jad = new File("target", "activation" + server.getAddress().getPort() + ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: STA, , app.game2.STA\nMIDlet-Name: STA\nMIDlet-Vendor: app\nMIDlet-Version: 1.0\n"
                + "Order-URL: http://127.0.0.1:" + server.getAddress().getPort() + BillingServer.PATH + "\n");
        out.close();
        GameDriver game = GameDriver.toMenu(new String[] {"--propertiesjad", jad.getAbsolutePath()});
        game.call("app.game2.GameScreen", "changeState", new Object[] {new Integer(122)});
        game.waitFor("app.game2.GameScreen", "currentState", 122, 5000);
        game.press(-6);
        game.waitFor("app.game2.GameScreen", "currentState", 120, 10000);
        return game;
    }
}
