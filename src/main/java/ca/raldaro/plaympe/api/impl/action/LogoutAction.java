/*
 * Ends the session with a POST whose body is an XML request, built from context values, that
 * carries the session ID and password. The action does not override authenticationRequired, so
 * execute sends the request even when the session values are null. In that case they appear as the
 * text "null". The reply is parsed with a handler that ignores its contents.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.XMLWebAction;

public class LogoutAction extends BaseWebAction implements XMLWebAction, WebPostAction {
    
    public LogoutAction(ExecutionContext ctx) {
       super(ctx); 
    }
    
    public String getURLPath() {
        return "/player5_logoff.php"; 
    }
    
    public String getRequestPayload() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0' encoding='utf-8'?>");
        sb.append("<request>");
        sb.append("<platform>").append(context.getPlatform()).append("</platform>");
        sb.append("<product>PlayMPE Player</product>");
        sb.append("<version>").append(context.getVersion()).append("</version>");
        sb.append("<ip>").append(context.getIPAddress()).append("</ip>");
        // The hash is wrapped in CDATA, so characters such as '<' or '&' in it need no escaping.
        // The other values are appended as they are.
        sb.append("<hashkey><![CDATA[").append(context.getMachineHash()).append("]]></hashkey>");
        sb.append("<sessionid>").append(context.getSessionId()).append("</sessionid>");
        sb.append("<sessionpass>").append(context.getSessionPassword()).append("</sessionpass>");
        sb.append("<language>").append(context.getLanguage()).append("</language>");
        sb.append("</request>");
        return sb.toString();
    }
    
    public String getContentType() {
        return "text/xml";
    }

    public BasicDocumentHandler getDocumentHandler() {
        return new LogoutDocumentHandler();
    }
    
    /**
     * Reports success whenever the parse completes, so any reply that parses gives Boolean true,
     * and a parse failure surfaces as an APIException instead.
     */
    private class LogoutDocumentHandler extends BasicDocumentHandler {
        
        public Object getResults() {
            Boolean answer = new Boolean(true);
            return answer;
        }
    }
}
