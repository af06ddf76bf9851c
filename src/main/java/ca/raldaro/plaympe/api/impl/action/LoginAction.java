package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.LoginResults;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.XMLWebAction;

import org.xml.sax.SAXException;

/**
 * Posts an XML logon request and returns the reply as LoginResults; a refused login is a result
 * with a non-zero error code, not an exception.
 */
public class LoginAction extends BaseWebAction implements XMLWebAction, WebPostAction {

    private String username;
    private String password;

    public LoginAction(ExecutionContext ctx, String username, String password) {
        super(ctx);
        this.username = username;
        this.password = password;
    }

    public String getURLPath() {
        return "/player5_logon.php";
    }

    /**
     * Same request shape as the logoff, with the credentials in CDATA in place of the session.
     */
    public String getRequestPayload() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0' encoding='utf-8'?>");
        sb.append("<request>");
        sb.append("<platform>").append(context.getPlatform()).append("</platform>");
        sb.append("<version>").append(context.getVersion()).append("</version>");
        sb.append("<ip>").append(context.getIPAddress()).append("</ip>");
        sb.append("<hashkey><![CDATA[").append(context.getMachineHash()).append("]]></hashkey>");
        sb.append("<username><![CDATA[").append(username).append("]]></username>");
        sb.append("<password><![CDATA[").append(password).append("]]></password>");
        sb.append("<language>").append(context.getLanguage()).append("</language>");
        sb.append("</request>");
        return sb.toString();
    }

    public String getContentType() {
        return "text/xml";
    }

    public BasicDocumentHandler getDocumentHandler() {
        return new LoginDocumentHandler();
    }

    /**
     * Keeps the text of errorcode, errordescription, sessionid and sessionpass. A reply without
     * an errorcode fails in getResults, and the action with it.
     */
    private class LoginDocumentHandler extends BasicDocumentHandler {

        private String errorCode;
        private String errorDescription = "";
        private String sessionId = "";
        private String sessionPassword = "";

        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (qName.equals("errorcode")) {
                errorCode = content.toString().trim();
            }
            else if (qName.equals("errordescription")) {
                errorDescription = content.toString();
            }
            else if (qName.equals("sessionid")) {
                sessionId = content.toString().trim();
            }
            else if (qName.equals("sessionpass")) {
                sessionPassword = content.toString().trim();
            }
        }

        public Object getResults() {
            return new LoginResults(Integer.parseInt(errorCode), errorDescription, sessionId, sessionPassword);
        }
    }
}
