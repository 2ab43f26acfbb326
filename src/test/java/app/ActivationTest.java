package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/**
 * The activation offer posts its order to the billing stand-in, which the Order-URL setting
 * points at; the stand-in answers unpaid, so the game shows the refusal and -7 leaves.
 */
public class ActivationTest {
    @Test
    public void unpaidOrderIsRefusedAndRightSoftKeyLeaves() throws Exception {
        HttpServer server = BillingServer.start(0);
        try {
            File jad = new File("target", "activation.jad");
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: STA, , app.game2.STA\nMIDlet-Name: STA\nMIDlet-Vendor: app\nMIDlet-Version: 1.0\n"
                    + "Order-URL: http://127.0.0.1:" + server.getAddress().getPort() + BillingServer.PATH + "\n");
            out.close();
            GameDriver game = GameDriver.toMenu(new String[] {"--propertiesjad", jad.getAbsolutePath()});
            game.call("app.game2.GameScreen", "changeState", new Object[] {new Integer(122)});
            game.waitFor("app.game2.GameScreen", "currentState", 122, 5000);
            game.press(-6);
            game.waitFor("app.game2.GameScreen", "currentState", 120, 10000);
            Object screen = game.get("app.game.GameCanvas", "engine");
            Object activator = game.get(screen, "activator");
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
}
