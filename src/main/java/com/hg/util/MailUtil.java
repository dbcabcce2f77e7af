package com.hg.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * 用于发送电子邮件<br>
 */
public class MailUtil{
    /**
     * 发送电子邮件
     * @param from String 发件人地址
     * @param to String 收件人地址，多个地址之间可用分号分隔
     * @param subject String 邮件主题
     * @param text String 邮件内容
     * @param attachedFilePath Object[] 附件路径，可为String数组或者DataSource对象数组
     * @throws Exception
     */            
    public static void sendMail(String from,String to,String subject,String text,Object[] attachedFilePath)
                            throws Exception{
        // Each ';'-separated recipient is delivered on its own, straight to the MX hosts of its
        // domain; one failing does not stop the others.
        String[] to1=to.split(";");
        StringBuffer errorTo=new StringBuffer();
        Exception exc2=null;
        for(int i=0;i<to1.length;i++){            
            String to0=to1[i];            
            boolean isOk=false;
            //
            String nameserver="dns://";
            // Takes the text after '@'; an address without '@' gives indexOf -1, so the whole
            // string is used as the domain.
            String mailServer=to0.substring(to0.indexOf('@')+1);                    
            //使用DNS服务器，查找收件人所在域名的邮件服务器地址
            Hashtable env=new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                  "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, nameserver);
            DirContext ictx=new InitialDirContext(env);
            // A lookup failure throws a NamingException out of the method at once, skipping the
            // remaining recipients.
            Attributes attrs=ictx.getAttributes(mailServer, new String[] {"MX"});
            //
            NamingEnumeration enum1=attrs.getAll();
            Attribute attr=null;
            // With no MX record isOk stays false, so this recipient is listed as failed.
            if(!enum1.hasMore()){
                exc2=new Exception("无效的邮件服务器地址："+mailServer);
            }
            while(enum1.hasMore()){                
                attr=(Attribute)enum1.next();
                for(int j=0;j<attr.size();++j){
                    String sendserver=(String)attr.get(j);                    
                    // An MX value holds preference and host, e.g. "10 mx.example.org." gives
                    // "mx.example.org."; hosts are tried in the order returned, not by preference.
                    sendserver=sendserver.substring(sendserver.lastIndexOf(' ')+1);
                    try{
                        sendSmtpMessage(sendserver,from, to0, subject, text, attachedFilePath);
                        isOk=true;
                        // Stops at the first host that accepts the message.
                        break;
                    }catch(Exception ex2){
                        exc2=ex2;                        
                    }                                     
                    //如果错误一以4开头，错误也再发一次
                    try{
                        // Replies starting with 4 are transient SMTP errors, so the same host gets
                        // one more try; a failed retry leaves the first exception in exc2.
                        if(exc2.getMessage()!=null && exc2.getMessage().startsWith("4")){
                            sendSmtpMessage(sendserver,from, to0, subject, text, attachedFilePath);
                            isOk=true;
                            break;
                        }
                    }catch(Exception ex3){
                        //保留首次发送时的异常
                    }
                }
            }//end while
            if(!isOk){
                if(errorTo.length()>0){
                    errorTo.append(",");
                }
                errorTo.append(to0);
            }
        }//end for
        // The last recorded exception is rethrown even if it came from another recipient; the
        // joined address list is used only when none was recorded.
        if(errorTo.length()>0){
            if(exc2!=null){
                throw exc2;
            }
            throw new HgException("向"+errorTo.toString()+"发送失败");
        }
    }
    /**
     * 另一种方法发送邮件，如果用上述发送不成功时则尝试一下此方法
     * @param host String  使用本host而不是从DNS服务器获得，一般是发件人地址上的主机
     * @param user String
     * @param password String
     * @param from String
     * @param to String
     * @param subject String
     * @param text String
     * @param attachedFilePath Object[]
     * @throws Exception
     */
    public static void sendMail(String host,String user,String password,String from,String to,String subject,String text,Object[] attachedFilePath)
                            throws Exception{
        //
        Properties props = new Properties(System.getProperties());

        // -- Attaching to default Session, or we could start a new one --
        props.put("mail.smtp.host", host);
        // Always authenticates with user and password through SmtpAuthenticator.
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, new SmtpAuthenticator(user,password));
        // -- Create a new message --
        MimeMessage msg = new MimeMessage(session);        
        // -- Set the FROM and TO fields --
        msg.setFrom(new InternetAddress(from));
        // Unlike the DNS variant, recipients here are split on ',' and all go in one message.
        String[] to1=to.split(",");
        InternetAddress[] address = new InternetAddress[to1.length];
        for(int i=0;i<to1.length;i++){
            address[i]=new InternetAddress(to1[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, address);
        
        msg.setSubject(subject);
        // create and fill the first message part
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart mbp1 = new MimeBodyPart();
        // The body is plain text here, while sendSmtpMessage sends it as UTF-8 HTML.
        mbp1.setText(text);
        mp.addBodyPart(mbp1);
        // attachedFilePath must not be null; empty strings are skipped and entries of other types
        // are ignored.
        for(int i=0;i<attachedFilePath.length;i++){
            if(attachedFilePath[i] instanceof String){
                String attFile=(String)attachedFilePath[i];
                if(attFile.length()>0){
                    // create the second message part
                    MimeBodyPart mbp2 = new MimeBodyPart();
                    // attach the file to the message
                    DataSource fds = new FileDataSource(attFile);
                    mbp2.setDataHandler(new DataHandler(fds));
                    mbp2.setFileName(fds.getName());
                    mp.addBodyPart(mbp2);
                }
            }else if (attachedFilePath[i] instanceof DataSource){
                // create the second message part
                MimeBodyPart mbp2 = new MimeBodyPart();
                // attach the file to the message
                DataSource dataSource=(DataSource)attachedFilePath[i];
                mbp2.setDataHandler(new DataHandler(dataSource));
                mbp2.setFileName(dataSource.getName());
                mp.addBodyPart(mbp2);
            }
        }
        // add the Multipart to the message
        msg.setContent(mp);
        
        // set the Date: header
        msg.setSentDate(new Date());
        
        Transport.send(msg);
    }
    
    /**
     * Delivers to one given host on port 25 with no authenticator; the body is sent as UTF-8 HTML.
     */
    private static void sendSmtpMessage(String sendServer,String from,String to,String subject,String text,Object[] attachedFilePath)
            throws Exception{
        // System properties serve only as defaults, so mail.* settings made there apply unless set
        // below.
        Properties props=new Properties(System.getProperties());
        props.put("mail.smtp.host", sendServer);

        // set the port of socket factory
        props.put("mail.smtp.port", "25");
        props.put("mail.smtp.auth", "f");

        Session session = Session.getInstance(props,null);
        // -- Create a new message --
        Message msg = new MimeMessage(session);
        
        // -- Set the FROM and TO fields --
        msg.setFrom(new InternetAddress(from));
        String[] to1=to.split(",");
        InternetAddress[] address = new InternetAddress[to1.length];
        for(int i=0;i<to1.length;i++){
            address[i]=new InternetAddress(to1[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, address);
        msg.setSubject(subject);
        msg.setHeader("X-Mailer", "JavaMail");
        msg.setSentDate(new Date());

        // create and fill the first message part
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setContent(text,"text/html;charset=UTF-8");
        mp.addBodyPart(mbp1);
        // Same attachment rules as above: a null array fails, empty strings and other types are
        // skipped.
        for(int i=0;i<attachedFilePath.length;i++){
            if(attachedFilePath[i] instanceof String){
                String attFile=(String)attachedFilePath[i];
                if(attFile.length()>0){
                    // create the second message part
                    MimeBodyPart mbp2 = new MimeBodyPart();
                    // attach the file to the message
                    DataSource fds = new FileDataSource(attFile);
                    mbp2.setDataHandler(new DataHandler(fds));
                    mbp2.setFileName(fds.getName());
                    mp.addBodyPart(mbp2);
                }
            }else if (attachedFilePath[i] instanceof DataSource){
                // create the second message part
                MimeBodyPart mbp2 = new MimeBodyPart();
                // attach the file to the message
                DataSource dataSource=(DataSource)attachedFilePath[i];
                mbp2.setDataHandler(new DataHandler(dataSource));
                mbp2.setFileName(dataSource.getName());
                mp.addBodyPart(mbp2);
            }
        }
        // add the Multipart to the message
        msg.setContent(mp);
        // set the Date: header
        msg.setSentDate(new Date());
        // send the message
        msg.saveChanges();
        Transport.send(msg);
    }  
}
