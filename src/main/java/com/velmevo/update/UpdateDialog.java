/*
 * Runs an in-app APK update in a full-screen popup: startUpdate either hands an APK already on
 * external storage to the installer or starts a DownloadTask on a background thread. The task's
 * listener callbacks post numbered messages to messageHandler, which updates the progress bar and
 * text or launches the installer. The buttons pause the shared downloadTask or resume it on a new
 * thread, and cancel or back ends the process. startUpdate must run before any button tap, since
 * it binds the views and creates downloadTask.
 */
package com.velmevo.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateDialog {
	private Context context;
	private Animation enterAnim;
	private Animation exitAnim;
	private View backgroundView;
	private DownloadPopup popupWindow;
	private LayoutInflater inflater;

	private DownloadTask downloadTask;
	private Thread downloadThread;
	
	private TextView contentText;
	private ProgressBar progressBar;
	private TextView primaryButton;
	private TextView secondaryButton;
	
	private View contentView;

	/**
	 * Builds the popup once and keeps it hidden until startUpdate shows it. The empty background
	 * click listener makes that view consume taps, and the key listener returns true for every
	 * key, so only a released back key on a showing popup has an effect.
	 */
	public UpdateDialog(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		contentView = inflater.inflate(R.layout.dialog_download, null);

		popupWindow = new DownloadPopup(contentView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		backgroundView = contentView.findViewById(R.id.dialog_download_bg);
		backgroundView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		initAnimations(context);		
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow.isShowing() && event.getAction() == KeyEvent.ACTION_UP) {
					// The isShowing() check keeps downloadTask non-null here, because the popup is
					// shown only after the download branch of startUpdate creates the task.
					downloadTask.setPaused(true);
					System.exit(0);
				}
				
				return true;
			}
		});
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setExitAnimation(contentView, exitAnim);
		popupWindow.setFocusable(true);
		popupWindow.update();
		
		popupWindow.setOutsideTouchable(false);
	}
	
	private void initAnimations(Context context) {
		enterAnim = AnimationUtils.loadAnimation(context, R.anim.enter_menu_personevaluation);
		exitAnim = AnimationUtils.loadAnimation(context, R.anim.exit_menu_personevaluation);
	}
	
	/**
	 * The file name is the URL's last segment: for .../app-2.apk it checks StoragePaths.rootDir +
	 * "app-2.apk". A URL without '/' skips the lookup and goes straight to downloading, and a
	 * zero-length file also leads to a new download.
	 */
	public void startUpdate(String downloadUrl) {
		contentText = contentView.findViewById(R.id.dialog_download_content);
		progressBar = contentView.findViewById(R.id.dialog_download_progress);
		primaryButton = contentView.findViewById(R.id.dialog_download_btn1);
		secondaryButton = contentView.findViewById(R.id.dialog_download_btn2);
		primaryButton.setOnClickListener(buttonClickListener);
		secondaryButton.setOnClickListener(buttonClickListener);
		
        String rootPath = null;
        String downloadPath = null;     
        File apkfile = null;
       
        int slashIndex = downloadUrl.lastIndexOf("/");
        if(slashIndex >= 0) {
	        rootPath = StoragePaths.rootDir + downloadUrl.substring(slashIndex + 1);
	        downloadPath = StoragePaths.downloadDir + downloadUrl.substring(slashIndex + 1);
	        if(FileUtil.fileExists(rootPath)) {
				apkfile = new File(rootPath);
	        }else if(FileUtil.fileExists(downloadPath)){
				apkfile = new File(rootPath);
	        }       
        }
        // An already downloaded APK is installed directly, otherwise the download starts
        if(apkfile != null && apkfile.length() > 0) {
        	Uri uri = Uri.fromFile(apkfile);  
			Intent intent = new Intent();        
			intent.setAction("android.intent.action.VIEW");          
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(context, "com.velmevo.cn.fileprovider", apkfile);
			}else{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setDataAndType(uri, "application/vnd.android.package-archive");          
			context.startActivity(intent); 
			System.exit(0);
        }else{
        	// The task reports through downloadListener, so progress reaches the views only via
        	// messageHandler. The popup is shown at (0,0) with match-parent size, covering the
        	// screen.
        	downloadTask = new DownloadTask(this.context, downloadUrl, downloadListener);
    		downloadTask.setPaused(false);
    		downloadThread = new Thread(downloadTask);
    		downloadThread.start();
    		
    		popupWindow.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
    		contentView.startAnimation(enterAnim);
        }
	}
	
	/**
	 * Each callback wraps its value in a Message, so view updates run on the handler's thread
	 * rather than the download thread.
	 */
	private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
		@Override
		public void onProgress(int progress) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = progress;
			messageHandler.sendMessage(msg);
		}
		
		@Override
		public void onDownloaded(File apkfile) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = apkfile;
			messageHandler.sendMessage(msg);
		}
		
		@Override
		public void onError(String errorMessage) {
			Message msg = new Message();
			msg.what = 3;
			msg.obj = errorMessage;
			messageHandler.sendMessage(msg);
		}
		
		@Override
		public void onLastProgress(int lastProgress) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = lastProgress;
			messageHandler.sendMessage(msg);
		}
	};
	
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View whichButton) {
			switch (whichButton.getId()) {
				case R.id.dialog_download_btn1:
					// A paused task is resumed by running it on a new Thread, because a Thread
					// that has finished cannot be started again; the label swaps between the pause
					// and resume texts.
					if (downloadTask.isPaused()) {
						downloadTask.setPaused(false);
						downloadThread = new Thread(downloadTask);
						downloadThread.start();
						primaryButton.setText("暂停");
					} else {
						downloadTask.setPaused(true);
						primaryButton.setText("继续");
					}
					break;
				
				case R.id.dialog_download_btn2:
					// The paused flag is set before exiting so the running task is told to stop.
					downloadTask.setPaused(true);
					System.exit(0);
					break;
			}
		}
	};
	
	// Message codes: 0 last progress, 1 progress, 2 download finished, 3 error
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Moves only the bar, while code 1 also writes the text; for example, 42 shows
					// as 已下载：42%.
					int lastProgress = (Integer) msg.obj;
					progressBar.setProgress(lastProgress);
					break;
			
				case 1:
					int userProgress = (Integer) msg.obj;
					progressBar.setProgress(userProgress);
					contentText.setText("已下载：" + userProgress + "%");
					break;
					
				case 2:
					File apkfile = (File) msg.obj;
					
					Uri uri = Uri.fromFile(apkfile);  					          
					Intent intent = new Intent();        
					intent.setAction("android.intent.action.VIEW");   
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					
					// setFlags overwrites the flags set earlier, so this branch leaves only the
					// read-permission grant on the intent.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						uri = FileProvider.getUriForFile(context, "com.velmevo.cn.fileprovider", apkfile);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
					}else {
						intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					context.startActivity(intent);
					System.exit(0);
					break;
					
				case 3:
					// The error text replaces the progress text, and the primary button is
					// relabelled; what a later tap does still depends on downloadTask.isPaused().
					String errorMessage = (String) msg.obj;
					
					contentText.setText(errorMessage);
					primaryButton.setText("升级");
					break;
			}
		}
	};
}
