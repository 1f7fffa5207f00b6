/*
 * Posts a form-encoded string to one of the tablet server pages and hands the reply to an Android
 * Handler. A worker is built with a Handler, a work type and the body, and the constructor picks
 * the page from the type. start() runs run() on a new thread, which sends either MESSAGE_ERROR
 * with a text under the bundle key "content", or a type-specific code with values parsed from the
 * reply. doInBackground does the same POST on the caller's thread and returns the text.
 * sendDuanXinCode posts account, password, mobile and content fields to the swy.sms address and
 * reads an XML reply.
 */
package com.drariza.cnswybao;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WebPostAndroidWorker extends Thread {

	/**
	 * All page addresses below are joined to this base once, when the class loads, so the
	 * swy.server property must be set before the class is first used.
	 */
	private static final String weburl_base = System.getProperty("swy.server", "http://203.0.113.10");
	public static final String weburl_connectpermission = weburl_base + "/tablet-server-page.aspx";
	public static final String weburl_querypage = weburl_base + "/tablet-query-page.aspx";
	public static final String weburl_syncpage = weburl_base + "/tablet-sync-page.aspx";
	public static final String weburl_buyprinterpage = weburl_base + "/tablet-buyprinter-page.aspx";
	public static final String weburl_messagepage = weburl_base + "/tablet-message-page.aspx";
	public static final String weburl_passwordpage = weburl_base + "/tablet-password-page.aspx";
	public static final String weburl_registeruser = weburl_base + "/tablet-register-user.aspx";
	public static final String weburl_paymentpage = weburl_base + "/tablet-payment-page.aspx";
    
	/**
	 * Applied as the connect timeout in both request methods.
	 */
	public static final int REQUEST_TIMEOUT = 30 * 1000;  // 设置请求超时30秒钟  
    
    public static final int MESSAGE_SUCCESS = 0;  
    public static final int MESSAGE_ERROR = -1;  
       
    /**
     * Work types given to the constructor; each picks a page there, but run() reads replies only
     * for CHECK_CONNECTION, CHECK_USER_PERMISSION and SUBMIT_PAYMNET.
     */
    public static final int CHECK_CONNECTION = 1;  
    public static final int CHECK_USER_PERMISSION = 2;  
    public static final int REGISTER_USER = 3;
    public static final int CHANGE_PASSWORD = 4;
    public static final int UPDATE_PASSWORD = 5;
    public static final int SUBMIT_PAYMNET = 6;
    
    /**
     * Handler what codes sent by run() for replies it has understood; failures always arrive as
     * MESSAGE_ERROR.
     */
    public static final int CHECK_CONNECTION_SUCCESS = 101;
    public static final int CHECK_USER_PERMISSION_SUCCESS = 102;
    public static final int CHECK_USER_PERMISSION_UNSUCCESS = 103;
    public static final int SUBMIT_PAYMENT_SUCCESS = 104;
    public static final int SUBMIT_PAYMENT_UNSUCCESS = 105;
    
    private String weburlString = null;
    private String webparamstring = null;
    private Handler mHandler = null;
    private int work_type = -1;
    
    public WebPostAndroidWorker(Handler handler,int worktype,String paramstring){

    	mHandler = handler;
    	work_type = worktype;
    	webparamstring = paramstring;
    	if(CHECK_CONNECTION == worktype || CHECK_USER_PERMISSION == worktype){
    		
    		weburlString = weburl_connectpermission;
    	}else if(REGISTER_USER == worktype){
    		
    		weburlString = weburl_registeruser;
    	}else if(CHANGE_PASSWORD == worktype || UPDATE_PASSWORD == worktype){
    		
    		weburlString = weburl_passwordpage;
    	}else if(SUBMIT_PAYMNET == worktype){
    		
    		weburlString = weburl_paymentpage;
    	}
    }
    
    @SuppressLint("DefaultLocale")
	@Override
    public void run(){	    	
    	
    	String content = null;
    	boolean retokay = false;
    	HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(weburlString).openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// setDoOutput and the POST method must be set before getOutputStream; the body is
			// written and closed first, and getResponseCode then sends the request and waits for
			// the status.
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");   
			conn.setRequestProperty("Content-Length",String.valueOf(webparamstring.length())); 
		
			OutputStream os = conn.getOutputStream();  
			os.write(webparamstring.getBytes());  
			os.close(); 
						
			int retcode = conn.getResponseCode();
		    // Only a 200 reply sets retokay. The body is read in 1024-byte chunks, joined and
		    // URL-decoded as UTF-8, so '+' in the reply becomes a space and %XX sequences become
		    // characters.
		    if(HttpURLConnection.HTTP_OK == retcode){
		    	
		    	InputStream is = conn.getInputStream();  
		        byte[] bs = new byte[1024];  
		        int len;  
		        StringBuffer sb = new StringBuffer();  
		        while((len=is.read(bs)) != -1) {  
		          	String str= new String(bs,0,len);  
		          	sb.append(str);  
		        }  
		        is.close();
		        content = URLDecoder.decode(sb.toString(),"utf-8");
		        retokay = true;
		    }else if(HttpURLConnection.HTTP_NOT_FOUND == retcode){
			    
		    	// 404, 408 and every other status get a fixed message but leave retokay false, so
		    	// they are reported as MESSAGE_ERROR below.
		    	content = "访问的资源不存在?";
		    }else if(HttpURLConnection.HTTP_CLIENT_TIMEOUT == retcode){
		    	
		    	content = "访问网络超时?";
		    }else{
			    
		    	content = "访问服务器失败?";
		    }		
	   
		    conn.disconnect();
		} catch (IOException e) {
			
			e.printStackTrace();
			if (conn != null) conn.disconnect();
		}
		
		// Error path: content is null only after an exception and then gets a generic message; the
		// text goes in the message's bundle under the key "content".
		if(!retokay || null == content){
    		
    		if(null == content){
    			
    			content = "从服务器读写数据发生异常！";
			}
			    	
			Message message = mHandler.obtainMessage(MESSAGE_ERROR);   
	        Bundle bundle = new Bundle();  
	        bundle.putString("content", content);  
	        message.setData(bundle);  
	        mHandler.sendMessage(message);
    	}else{
    		
    		Log.d("lgyj web server contents: ", content);
    		// Replies are routed by work type; for REGISTER_USER, CHANGE_PASSWORD and
    		// UPDATE_PASSWORD no branch matches, so a 200 reply sends nothing.
    		if(CHECK_CONNECTION == work_type){

	        	// Sends arg1 0, arg2 -1 and the whole decoded reply as obj.
	        	mHandler.obtainMessage(CHECK_CONNECTION_SUCCESS,0,-1,content).sendToTarget();
	        }else if(CHECK_USER_PERMISSION == work_type){
	        	
	        	// A reply such as "success//T//3" is split on "//": field 1 ("T") goes as obj and
	        	// field 2 parsed as an int (3) goes as arg1, so a success reply needs at least
	        	// three fields with a numeric third.
	        	if(content.startsWith("success")){
	        		
	        		String usedtodtstring = content.split("//")[1];
	        		int freemonths = Integer.parseInt(content.split("//")[2]);
	        		mHandler.obtainMessage(CHECK_USER_PERMISSION_SUCCESS, freemonths,-1,usedtodtstring).sendToTarget();
	        	}else if(content.compareTo("error//zhanghao") == 0){
	        		
	        		// Failure replies must match exactly: "error//zhanghao" gives arg1 1,
	        		// "error//password" gives 2, and any other text, even with a trailing space,
	        		// gives 3.
	        		mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS, 1,-1, null).sendToTarget();
	        	}else if(content.compareTo("error//password") == 0){
	        		
	        		mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS, 2,-1, null).sendToTarget();
	        	}else{
	        		
	        		mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS, 3,-1, null).sendToTarget();
	        	}
	        }else if(SUBMIT_PAYMNET == work_type){
	        	
	        	// Only an exact "success" counts; any other 200 reply gives
	        	// SUBMIT_PAYMENT_UNSUCCESS with arg1 1.
	        	if(content.compareTo("success") == 0){
	        		
	        		mHandler.obtainMessage(SUBMIT_PAYMENT_SUCCESS, -1,-1, null).sendToTarget();
	        	}else{
	        		mHandler.obtainMessage(SUBMIT_PAYMENT_UNSUCCESS, 1,-1, null).sendToTarget();
	        	}
	        }
    	}	        	    	
    }
    
    /**
     * Same POST as run() but on the caller's thread, returning the text instead of messaging;
     * Android rejects network calls on the main thread, so call it from a background thread.
     */
    public static String doInBackground(String urlstring ,String webparamstring) { 
		
		String content = null;  
		HttpURLConnection conn = null;
		
		try {   
			URL url = new URL(urlstring);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length",
					String.valueOf(webparamstring.length()));
		
			OutputStream os = conn.getOutputStream();
			os.write(webparamstring.getBytes());
			os.close();
			
			int retcode = conn.getResponseCode();
		    if(HttpURLConnection.HTTP_OK == retcode){
		    	
		    	InputStream is = conn.getInputStream();  
		        byte[] bs = new byte[1024];  
		        int len;  
		        StringBuffer sb = new StringBuffer();  
		        while((len=is.read(bs)) != -1) {  
		            String str= new String(bs,0,len);  
		            sb.append(str);  
		        }  
		        is.close();
		        Log.d("http",sb.toString());
		        content = URLDecoder.decode(sb.toString(),"utf-8");
		    }else if(HttpURLConnection.HTTP_NOT_FOUND == retcode){
			    
		    	// Every locally made message starts with "http//", so a caller splitting on "//"
		    	// gets "http" as the first field for these.
		    	content = "http//访问的资源不存在?";
		    }else if(HttpURLConnection.HTTP_CLIENT_TIMEOUT == retcode){
		    	
		    	content = "http//访问网络超时?";
		    }else{
			    
		    	content = "http//访问服务器失败?";
		    }		
	   
		    conn.disconnect();  
		} catch (IOException e) {  
		    e.printStackTrace();
		    if (conn != null) conn.disconnect();
		}
		// content is still null only when an IOException was thrown, so the result is never null.
		if(null == content){
			
			content = "http//从服务器读写数据发生异常！";
		}

		return content;  
	}
    
    private static String duanxin_url = System.getProperty("swy.sms", "http://106.ihuyi.cn/webservice/sms.php?method=Submit"); 
    
    /**
     * Returns "success" only when the XML reply's root has a code child whose text is "2"; a
     * missing code element, an HTTP or I/O failure, or a reply that does not parse leaves "error".
     */
    @SuppressWarnings("deprecation")
	public static String sendDuanXinCode(String phonestring,String contentstring){
    
    	String result = "error";
    	
    	HttpClient client = new HttpClient();
    	PostMethod method = new PostMethod(duanxin_url);
    	
    	client.getParams().setContentCharset("UTF-8");
    	method.setRequestHeader("ContentType","application/x-www-form-urlencoded;charset=UTF-8");
    	
    	String account = "YOUR_SMS_ACCOUNT";
    	String password = "YOUR_SMS_PASSWORD";
    	
    	NameValuePair[] data = {//提交短信
	        new NameValuePair("account", account), 
	        new NameValuePair("password", password),
	        new NameValuePair("mobile", phonestring), 
	        new NameValuePair("content", contentstring),
	    };
    	
    	method.setRequestBody(data);

    	try {
			client.executeMethod(method);
			
			String SubmitResult =method.getResponseBodyAsString();
			
			SAXReader reader = new SAXReader();
			// Both external entity features are switched off before parsing, so entity references
			// in the reply are not pulled in from outside; setFeature can throw SAXException,
			// caught below.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(new StringReader(SubmitResult));
			Element root = doc.getRootElement();
	
			String code = root.elementText("code");	
			String msg = root.elementText("msg");	
			String smsid = root.elementText("smsid");	
			
			System.out.println(code);
			System.out.println(msg);
			System.out.println(smsid);
	
			if("2".equals(code)){
				
				result = "success";
			}
    				
		} catch (HttpException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (DocumentException e) {

			e.printStackTrace();
		} catch (SAXException e) {

			e.printStackTrace();
		}
    	
    	return result;
    }
        
}
