/*
 * Tests the update flow under Robolectric against a local HTTP server that serves the files in
 * stubs/update-server on the port of R.string.update_url. Each test gets a fresh server from
 * serve, which stop closes afterwards. Messages from AutoUpdate are collected in mMessages, and
 * await pumps the main looper while background threads post to it. The activity tests follow the
 * dialogs the app shows, while the AutoUpdate tests check the collected messages directly.
 */
package com.midator.scloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final Path STUB=Paths.get("stubs/update-server");
	/**
	 * The server binds to this URL's port so that AutoUpdate reaches it without any change to the
	 * app.
	 */
	private final String mUrl=RuntimeEnvironment.getApplication().getString(R.string.update_url);
	private final List<Message> mMessages=new ArrayList<>();
	private final Handler mHandler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// Copies the message, because the looper recycles the original after dispatch and its
			// fields would be cleared.
			mMessages.add(Message.obtain(msg));
		}
	};
	private HttpServer mServer;

	// the stand-in's files at R.string.update_url, as a static file server sends them
	@Before
	public void serve() throws Exception {
		mServer=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), new URL(mUrl).getPort()), 0);
		// A cached pool lets a slow response, as in the cancel test, run without blocking other
		// requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", ex -> {
			// Drops the leading slash so the path resolves inside STUB; a missing file gets a 404
			// with -1, meaning no body.
			Path f=STUB.resolve(ex.getRequestURI().getPath().substring(1));
			if(Files.isRegularFile(f)){
				ex.sendResponseHeaders(200, Files.size(f));
				Files.copy(f, ex.getResponseBody());
			}else{
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
	}

	// runs the main looper until c gives a value
	private static <T> T await(Callable<T> c) throws Exception {
		// Up to 500 tries 20 ms apart, about 10 seconds. The looper is idled again after a value
		// appears so that messages posted meanwhile are handled before the caller checks anything.
		for(int i=0;i<500;i++){
			shadowOf(Looper.getMainLooper()).idle();
			T t=c.call();
			if(t!=null){
				shadowOf(Looper.getMainLooper()).idle();
				return t;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static AlertDialog clickOffer() throws Exception {
		// Waits for the offer dialog, presses its positive button, then idles so that the progress
		// dialog it opens becomes the latest dialog.
		await(() -> (AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void updateInstallsTheServedPackage() throws Exception {
		MainActivity activity=Robolectric.setupActivity(MainActivity.class);
		TextView lines=await(() -> (AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
		assertEquals("修复下载中断的问题\n优化更新检查速度\n", lines.getText().toString());
		ProgressBar bar=clickOffer().findViewById(R.id.pgrs_bar);
		Intent install=await(() -> shadowOf(activity).getNextStartedActivity());
		byte[] apk=Files.readAllBytes(STUB.resolve("scloud.apk"));
		// The bar's maximum and final progress both equal the file length, so the offer's size and
		// the summed increments match the bytes served.
		assertEquals(apk.length, bar.getMax());
		assertEquals(apk.length, bar.getProgress());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// This more specific context takes precedence over "/" and streams 4000 bytes in 10-byte
		// pieces every 50 ms. That takes about 20 seconds, longer than await waits, so the
		// download cannot finish before cancel.
		mServer.createContext("/scloud.apk", ex -> {
			ex.sendResponseHeaders(200, 4000);
			try{
				for(int i=0;i<400;i++){
					ex.getResponseBody().write(new byte[10]);
					ex.getResponseBody().flush();
					Thread.sleep(50);
				}
			}catch(Exception e){}
			ex.close();
		});
		MainActivity activity=Robolectric.setupActivity(MainActivity.class);
		AlertDialog pgrs=clickOffer();
		ProgressBar bar=pgrs.findViewById(R.id.pgrs_bar);
		await(() -> bar.getProgress()>0 ? bar : null);
		pgrs.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(await(ShadowToast::getTextOfLatestToast));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Progress still below 4000 shows that the read stopped early.
		assertTrue(bar.getProgress()<4000);
	}

	@Test
	public void noOfferWhenNotOlder() throws Exception {
		AutoUpdate update=new AutoUpdate(mHandler, "1.0.2", mUrl);
		update.start();
		// Checked right after start, so the check must still be in progress when start returns.
		assertTrue(update.isRunning());
		await(() -> update.isRunning() ? null : update);
		assertTrue(mMessages.isEmpty());
	}

	@Test
	public void failedDownloadSendsItsMessage() throws Exception {
		// No file exists under none/, so the download gets a 404 and reports once, with arg2 -1
		// and the requested URL.
		AutoUpdate update=new AutoUpdate(mHandler, "1.0.1", mUrl+"none/");
		update.Update();
		assertTrue(update.isRunning());
		await(() -> update.isRunning() ? null : update);
		assertEquals(1, mMessages.size());
		assertEquals(-1, mMessages.get(0).arg2);
		assertEquals(mUrl+"none/scloud.apk", mMessages.get(0).obj);
	}

	@Test
	public void progressTexts() {
		PgrsDialog pgrs=new PgrsDialog();
		pgrs.show(Robolectric.setupActivity(Activity.class), "下载更新", 400, true);
		Dialog d=ShadowDialog.getLatestDialog();
		TextView title=d.findViewById(R.id.pgrs_title), percent=d.findViewById(R.id.pgrs_percent), number=d.findViewById(R.id.pgrs_number);
		// Two additive steps of 100 give 200 of 400, which is 50%; the absolute 300 that follows
		// gives 75%.
		pgrs.setProgress(100, true);
		pgrs.setProgress(100, true);
		assertEquals("下载更新 200/400 50%", title.getText()+" "+number.getText()+" "+percent.getText());
		pgrs.setProgress(300, false);
		assertEquals("300/400 75%", number.getText()+" "+percent.getText());
		assertEquals(300, ((ProgressBar) d.findViewById(R.id.pgrs_bar)).getProgress());
		pgrs.dismiss();
		assertFalse(d.isShowing());
	}
}
