/*
 * Checks a server for a newer app package and downloads it on background threads, reporting every
 * result to the caller's Handler. The constructor encodes the local version string as one integer.
 * start() runs SvrVerInf, which reads version.json, encodes the server version the same way and
 * posts a message only if it is newer. Update() runs DownUpdateFile, which streams scloud.apk into
 * the directory given by setDir, so setDir must be called first. Both workers share
 * mHttpconnection, and both clear mRunning when they end.
 */
package com.midator.scloud;

import android.os.Handler;
import android.os.Message;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoUpdate {
	private int mVer=0;
	private String mSvrUrl;
	private Handler mHandler;
	private volatile boolean mRunning;
	private String mpkgDir;
	HttpURLConnection mHttpconnection;
	
	/***
	 * 构造函数
	 * @param h 解析更新信息的处理器
	 * @param verName 本地版本信息,例如 1.0.1
	 * @param svrUrl 更新服务器地址
	 */
	public AutoUpdate(Handler h,String verName,String svrUrl){
		mSvrUrl=svrUrl;		
		mHandler=h;
		mRunning=false;
		// Matches two or three dot-separated groups of one to three digits at the end of the
		// string, so a prefix such as "v" is ignored.
		Pattern pat = Pattern.compile("(\\d{1,3}\\.){0,1}\\d{1,3}\\.\\d{1,3}\\s*$");
		Matcher mc=pat.matcher(verName);
		if(mc.find()){
			String verNum[]=mc.group(0).trim().split("\\.");
			// Encodes major*1000000 + minor*1000 + patch, so "1.0.1" gives 1000001 and "2.5" gives
			// 2005000. Without a match mVer stays 0, and any positive server version counts as
			// newer.
			mVer=Integer.parseInt(verNum[0])*1000000+Integer.parseInt(verNum[1])*1000;
			if (verNum.length==3) mVer+=Integer.parseInt(verNum[2]);
		}
	}
	
	/***
	 * 设置更新文件路径
	 * @param dir 文件路径，须具有文件写入权限
	 */
	public void setDir(String dir){
		mpkgDir=dir;
	}
	
	/***
	 * 启动检查
	 */
	public void start(){
		mRunning=true;
		new Thread(new SvrVerInf()).start();
	}
	
	/***
	 * 启动下载更新文件
	 */
	public void Update(){
		mRunning=true;
		new Thread(new DownUpdateFile()).start();
	}
	
	public boolean isRunning(){
		return mRunning;
	}	
	
	private class SvrVerInf implements Runnable{
		public void run() {
			int dnVal=0;
			String strDesp="";
			try {
				URL url=new URL(mSvrUrl+"version.json");
				mHttpconnection=(HttpURLConnection) url.openConnection();
				mHttpconnection.setConnectTimeout(5000);
				JsonReader jReader=new JsonReader(new InputStreamReader(mHttpconnection.getInputStream()));
				jReader.beginObject();
				while(jReader.hasNext()){
					String strTmp=jReader.nextName();
					if("version".equalsIgnoreCase(strTmp)){
						int iNode=0,iDex=2;
						jReader.beginArray();
						while(jReader.hasNext()){
							try{								
								iNode=jReader.nextInt();
								// Entries of 1000 or more, and non-integer entries, count as 0, so
								// one part cannot spill into the next.
								if(iNode>=1000) iNode=0;
							}catch(NumberFormatException e){
								iNode=0;
							}
							// Weights the array entries by 1000^2, 1000^1 and 1000^0 in order, so
							// [1,0,2] gives 1000002, the same encoding the constructor uses.
							dnVal+=iNode*Math.pow(1000, iDex--);
							if(iDex<0) break;
						}
						jReader.endArray();
					}else if("cn".equalsIgnoreCase(strTmp)){
						StringBuilder str=new StringBuilder();
						jReader.beginArray();
						while(jReader.hasNext()){
							// Each string in the "cn" array becomes one line of the description,
							// and every line ends with a newline.
							str.append(jReader.nextString()).append("\n");
						}
						jReader.endArray();
						strDesp=str.toString();
					}else{
						jReader.skipValue();
					}
				}
				jReader.close();
				mHttpconnection.disconnect();
				if(dnVal>mVer){
					Message msg=mHandler.obtainMessage();
					url=new URL(mSvrUrl+"scloud.apk");
					mHttpconnection=(HttpURLConnection) url.openConnection();
					// Opens a separate connection only to read the package size, which is -1 when
					// the server does not report it.
					int length=mHttpconnection.getContentLength();
					mHttpconnection.disconnect();
					// The message carries what=0, arg1 = the server version, arg2 = the package
					// length and obj = the description text.
					msg.arg1=dnVal;
					msg.arg2=length;
					msg.obj=strDesp;
					msg.what=0;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Failures are swallowed, so the handler gets no message and sees the same result
				// as "no update".
				if(mHttpconnection!=null) mHttpconnection.disconnect();
			}
			mRunning=false;

		}		
	}
	
	private class DownUpdateFile implements Runnable{
		public void run() {
			InputStream inStream=null;
			FileOutputStream fileOut=null;
			BufferedInputStream bufIn=null;
			File fApk;
			try {
				URL url=new URL(mSvrUrl+"scloud.apk");
				mHttpconnection=(HttpURLConnection) url.openConnection();
				inStream=mHttpconnection.getInputStream();
				// Uses a fixed name, so each download overwrites the previous Update.apk.
				fApk=new File(mpkgDir,"Update.apk");
				fileOut=new FileOutputStream(fApk);
				bufIn=new BufferedInputStream(inStream);
				byte[] buffer=new byte[1024];
				int len=0;
				while((len=bufIn.read(buffer))!=-1){
					fileOut.write(buffer, 0, len);
					Message msg=mHandler.obtainMessage();
					msg.what=0;
					msg.arg1=0;
					// Every message here has what=0 and arg1=0, so the receiver tells them apart
					// by arg2: a positive arg2 is the size of one chunk, 0 with a File in obj
					// means the download finished, and -1 with text in obj means it failed.
					msg.arg2=len;
					mHandler.sendMessage(msg);
				}
				Message msg=mHandler.obtainMessage();
				msg.what=0;
				msg.arg1=0;
				msg.arg2=0;
				msg.obj=fApk;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg=mHandler.obtainMessage();
				msg.what=0;
				msg.arg1=0;
				msg.arg2=-1;
				msg.obj=e.getLocalizedMessage();
				mHandler.sendMessage(msg);
			} finally{
				try {
					if(fileOut!=null) fileOut.close();
					if(bufIn!=null) bufIn.close();
					if(inStream!=null) inStream.close();
				} catch (Exception e) {}						
				mRunning=false;
			}					
		}
	}

}
