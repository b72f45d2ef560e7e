/*
 * Answers an XMPP chat message that App Engine posts to this servlet by sending the sender two
 * replies in order: a fixed greeting, then a weather answer picked by exact match on the message
 * body. Before each send the sender's presence is checked, and a send only happens if the sender
 * shows as available. The outcome of each send is printed to standard output.
 */
package service;

import com.google.appengine.api.xmpp.JID;
import com.google.appengine.api.xmpp.Message;
import com.google.appengine.api.xmpp.MessageBuilder;
import com.google.appengine.api.xmpp.SendResponse;
import com.google.appengine.api.xmpp.XMPPService;
import com.google.appengine.api.xmpp.XMPPServiceFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")

public class XMPPReceiverServlet extends HttpServlet {

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // XMPPサービスのインスタンスを取得
        XMPPService xmpp = XMPPServiceFactory.getXMPPService();

        // 送られてきたメッセージを取得
        Message reqMsg = xmpp.parseMessage(req);
        JID fromJid = reqMsg.getFromJid();
        String reqBody = reqMsg.getBody();
        
        // 受け取ったことの通知
        Message respMsg1 = new MessageBuilder()
                            .withRecipientJids(fromJid)
                            .withBody("こんにちは").build();
            
        boolean sendOK1 = false;
        if (xmpp.getPresence(fromJid).isAvailable()) {
            
            SendResponse status = xmpp.sendMessage(respMsg1);
            // The status map is keyed by recipient JID, so this is true only when the entry for
            // the sender equals SUCCESS; a missing entry gives null and counts as failure.
            sendOK1 = (status.getStatusMap().get(fromJid) == SendResponse.Status.SUCCESS);
            
            if(sendOK1) {
                System.out.println("メッセージを送信しました。");
            } else {
                System.out.println("メッセージの送信は失敗です。");
            }
        }

        // 返信のテキストを作成
        String respText = "こんにちは。";

        // ユーザが送信した文面に応じて、返信する文面を変更する
        if (reqBody.equals("朝の天気は")) {
            // Matching uses equals, so only exact bodies pick a forecast; for example, the morning
            // question with a trailing space falls through to the default reply.
            respText = "雨がふるでしょう。";
        } else if (reqBody.equals("昼の天気は")) {
            respText = "曇のち晴れでしょう";
        } else if (reqBody.equals("夜の天気は")) {
            respText = "晴れで星空でしょう";
        } else {
            // Any other body gets a prompt that embeds the sender's full JID string.
            respText = "こんにちは。" + reqMsg.getFromJid() + "さん。" 
                        + "ここでは、お天気を聞いてください。";
        }


        // 返信するメッセージを作成
        Message respMsg = new MessageBuilder()
                            .withRecipientJids(fromJid)
                            .withBody(respText).build();
    
        boolean sendOK = false;

        // 送信
        if (xmpp.getPresence(fromJid).isAvailable()) {

            // This send checks presence and status again, independent of whether the greeting
            // succeeded.
            SendResponse status = xmpp.sendMessage(respMsg);
            sendOK = (status.getStatusMap().get(fromJid) == SendResponse.Status.SUCCESS);
                
            if(sendOK) {
                System.out.println("メッセージを送信しました。");
            } else {
                System.out.println("メッセージの送信は失敗です。");
            }
        }
    }
}
