/*
 * Sends an order request as a form-encoded HTTP POST on a background thread and turns the reply
 * into the static activated flag, the chargeWaived flag and a result string for the player.
 * Callers build the body with clearParams followed by addParam calls, then call start2, whose
 * thread runs run; getResult, activated and chargeWaived mean something only after run has
 * returned. run first stores the raw reply in result, or "1" for a non-200 status or "2" for a
 * failure. It then looks for a status value in that text. For most codes it replaces result with a
 * fixed message, but status 1300 leaves the raw reply in place.
 */
package app.game;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.game2.STA;

public final class OrderActivator implements Runnable {
    /**
     * Static, so the activation state is shared by every instance and outlives the activator that
     * set it.
     */
    public static boolean activated = false;
    /**
     * Set together with activated only for status 1301; status 1300 clears it.
     */
    public boolean chargeWaived;

    /**
     * Form-encoded request body of key=value pairs joined by &; it starts null, so clearParams
     * must run before the first addParam or p.equals throws.
     */
    private String params;
    /**
     * HTTP status of the last request, or -1 when the request ended in an exception.
     */
    private int responseCode;
    /**
     * Raw reply text, "1" for a non-200 status or "2" after an exception, then replaced by a
     * message chosen from the status code; read it through getResult once run has returned.
     */
    private String result;
    /**
     * Copy of result taken before status parsing overwrites it, so the fallback message can quote
     * what was received.
     */
    private String lastResult;

    /**
     * Returns at once; because run is synchronized, threads started by repeated calls execute one
     * after another.
     */
    public final void start2() {
        new Thread(this).start();
    }

    /**
     * Non-numeric text makes Integer.valueOf throw NumberFormatException, which run catches and
     * reports as a failed activation.
     */
    private static int parseStatus(String s) {
        int v;
        String str = s;
        v = Integer.valueOf(str).intValue();
        return v;
    }

    public final String getResult() {
        return result;
    }

    /**
     * Adds & first unless the body is still empty; after clearParams, addParam("a","1") then
     * addParam("b","2") gives a=1&b=2.
     */
    public final void addParam(String key, String value) {
        String delim;
        String p;
        p = params;
        delim = "";
        if (!p.equals(delim)) {
            p = params;
            delim = "&";
            params = new StringBuffer().append(p).append(delim).toString();
        }
        p = params;
        delim = key;
        key = new StringBuffer().append(p).append(delim).toString();
        p = key;
        delim = "=";
        key = new StringBuffer().append(p).append(delim).toString();
        p = key;
        delim = value;
        key = new StringBuffer().append(p).append(delim).toString();
        params = key;
    }

    /**
     * Also the required first call, since params starts null.
     */
    public final void clearParams() {
        String blank = "";
        params = blank;
    }

    /**
     * Posts the collected parameters to the order service and turns the
     * status code of the reply into a message for the player.
     */
    public final synchronized void run() {
        String url = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
        // The MIDlet's Order-URL setting, where given, points the order at another service.
        if (STA.midlet.getAppProperty("Order-URL") != null) {
            url = STA.midlet.getAppProperty("Order-URL");
        }
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        HttpConnection conn = null;
        DataOutputStream out = null;
        InputStream in = null;
        byte[] reply;
        String ok = "1";
        String empty;
        int len;
        
        // Clearing result first means a 200 reply without a declared length leaves it empty rather
        // than holding an older reply.
        empty = "";
        result = empty;
        
        try {
        	try {
        		conn = (HttpConnection)Connector.open(url);
        		
        		// The url local is reused for header names and later for parsing, because the
        		// address is no longer needed once the connection is open.
        		url = ("POST");
        		conn.setRequestMethod(url);
        		
        		url = ("X-Online-Host");
        		empty = ("gmp.i139.cn");
        		conn.setRequestProperty(url, empty);
        		
        		url = ("Accept");
        		empty = ("*/*");
        		conn.setRequestProperty(url, empty);
        		
        		url = ("Content-Type");
        		empty = ("application/x-www-form-urlencoded");
        		conn.setRequestProperty(url, empty);
        		
        		// Content-Length is the byte count of the encoded body, which can differ from its
        		// character count.
        		url  = params;
        		reply = url.toString().getBytes();
        		url = ("Content-Length");
        		empty = Integer.toString(reply.length);
        		conn.setRequestProperty(url, empty);
        		out = conn.openDataOutputStream();
        		out.write(reply);
        		out.close();
        		
        		responseCode = conn.getResponseCode();
        		// Only a 200 reply is read. Any other status sets result to "1", which the parsing
        		// below cannot match, so the player sees a failure message quoting 1.
        		if (responseCode == 200) {
        			in = conn.openInputStream();
        			// getLength returns -1 when the server declares no length; the body is then
        			// not read and result stays empty.
        			len = (int)conn.getLength();
        			if (len > 0) {
        				reply = new byte[len];
                		in.read(reply);
        				empty = new String(reply);
        				result = empty;
        			}
        		} else {
        			result = ok;
        		}
        	} catch (Exception e) {
        		url = new StringBuffer().append("error").append(e.getMessage()).toString();
        		System.out.println(url);
        		responseCode = -1;
        		result = "2";
        	}
        } finally {
        	try {
        		if(conn != null) {
        			conn.close();
        		}
        	
        		// On the success path out is already closed; this covers failures between opening
        		// the stream and closing it.
        		if(out != null)
        			out.close();
        	
        		if(in != null)
        			in.close();
        	} catch (Exception e) {
        	}
        }
        lastResult = result;
        
        try {
            String status;
            url = result;
            // value unused; a reply that is too short fails here
            url.substring(url.indexOf("hRet=") + 5);
            url = result;

            // Takes the text after status= up to the first carriage return. A reply holding
            // status=1301 followed by \r\n gives status 1301, while a reply with no \r after the
            // status throws and reaches the catch.
            status = url.substring(url.indexOf("status=") + 7);
            url = status;
            status = url.substring(0, status.indexOf('\r'));
            url = status;
            status = url.trim();
            
            // 1300 is the only success that keeps the raw reply in result and leaves chargeWaived
            // false.
            if (status.trim().equals("1300")) {
                    chargeWaived = false;
                    activated = true;
                    return;
            }
            // 1301 also activates, but records that no charge was made and shows a fixed message
            // instead of the reply.
            if (status.trim().equals("1301")) {
                    activated = true;
                    chargeWaived = true;
                    String waived = "\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002\uff08\u72b6\u6001\u7801\uff1a1301\uff09";
                    result = waived;
                    return;
            }
            // Each listed failure code clears activated and replaces result with its own fixed
            // message.
            if (status.trim().equals("1312")) {
                    activated = false;
                    result = "\u7528\u6237\u8bf7\u6c42\u6d88\u8d39\u4e1a\u52a1\u6240\u5c5e\u7684\u5957\u9910\u4e0d\u5b58\u5728\u8ba2\u8d2d\u5173\u7cfb\uff08\u72b6\u6001\u7801\uff1a1312\uff09";
                    return;
            }
            if (status.trim().equals("1316")) {
                    activated = false;
                    result = "\u7528\u6237\u4e0d\u5b58\u5728\u8be5\u5957\u9910\u8ba2\u8d2d\u5173\u7cfb\uff08\u72b6\u6001\u7801\uff1a1316\uff09";
                    return;
            }
            if (status.trim().equals("115")) {
                    activated = false;
                    result = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d\uff08\u72b6\u6001\u7801\uff1a115\uff09";
                    return;
            }
            if (status.trim().equals("118")) {
                    activated = false;
                    result = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a118\uff09";
                    return;
            }
            if (status.trim().equals("139")) {
                    activated = false;
                    result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a139\uff09";
                    return;
            }
            if (status.trim().equals("140")) {
                    activated = false;
                    result = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a140\uff09";
                    return;
            }
            if (status.trim().equals("141")) {
                    activated = false;
                    result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a141\uff09";
                    return;
            }
            if (status.trim().equals("1832")) {
                    activated = false;
                    result = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c\u656c\u8bf7\u671f\u5f85\uff08\u72b6\u6001\u7801\uff1a1832\uff09";
                    return;
            }
            if (status.trim().equals("1836")) {
                    activated = false;
                    result = "\u6b64\u4e1a\u52a1\u4ee3\u6d4b\u8bd5\uff08\u72b6\u6001\u7801\uff1a1836\uff09";
                    return;
            }
            if (status.trim().equals("1874")) {
                    activated = false;
                    result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\uff08\u72b6\u6001\u7801\uff1a1874\uff09";
                    return;
            }
            if (status.trim().equals("1875")) {
                    activated = false;
                    result = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b\u673a\u53f7\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff08\u72b6\u6001\u7801\uff1a1875\uff09";
                    return;
            }
            if (status.trim().equals("1877")) {
                    activated = false;
                    result = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee\uff08\u72b6\u6001\u7801\uff1a1877\uff09";
                    return;
            }
            // Codes of 9000 and above share one message with the numeric code appended; a
            // non-numeric status throws in parseStatus and reaches the catch below.
            if (parseStatus(status) >= 9000) {
                    activated = false;
                    int code = parseStatus(status);
                    url = new StringBuffer().append("\u7cfb\u7edf\u7e41\u5fd9,\u73b0\u5728\u65e0\u6cd5\u4f7f\u7528,\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\uff08\u72b6\u6001\u7801\uff1a").append(code).append("\uff09").toString();
                    result = url;
                    return;
            }
            // Any other numeric code below 9000 gets a generic failure message quoting the status
            // text.
            activated = false;
            url = new StringBuffer().append("\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1a").append(status).append("\uff09\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5").toString();
            result = url;
            return;
            
        }
        catch (Exception e2) {
    		// Reached when the reply lacks the expected markers or the status is not a number; the
    		// message quotes lastResult, which is the whole raw reply or the "1"/"2" placeholder.
    		activated = false;
    		url = "\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1a";
    		url = new StringBuffer().append(url).append(lastResult).toString();
    		url = new StringBuffer().append(url).append("\uff09").toString();
    		url = new StringBuffer().append(url).append("\uff0c").toString();
    		url = new StringBuffer().append(url).append("\u8bf7\u8fd4\u56de\u91cd\u8bd5").toString();
    		result = url;
    		
    		return;
        }	
    	
    }
}
