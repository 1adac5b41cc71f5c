/*
 * List row that shows one App: name, description, icon, a size line for downloaded entries, an
 * install-state image and a selection checkbox. The constructor either inflates the item layout
 * into a new ViewHolder or reuses a given one, stores it as the view's tag, and passes the App to
 * setApp, which fills the holder and attaches listeners. Rows named "separate" act as section
 * headers. Checking or unchecking the box stores the choice on the App and posts a message to
 * AppCategory.my_handler, which is how selection leaves this view. The info button opens a detail
 * dialog built by showDialog.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.android.wizard.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * this File shows information about one applications
 * 
 */
public class AppView extends LinearLayout {
	public App m_app;
	private int[] for_stat = {R.drawable.check,R.drawable.update};
	static class ViewHolder {
		protected TextView m_vwAppText;
		protected TextView m_vwAppDesc;
		protected TextView m_vwinstall;
		protected TextView m_size;
		protected CheckBox m_ch;
		protected ImageView m_icon;
		protected ImageView stat_img;
		protected ImageButton btnInfo;

	}
	
	/**
	 * Shared with any other row given the same holder, so setApp on one row rewrites that holder's
	 * widgets.
	 */
	ViewHolder holder;
	private Context m_Context;
	public AppView(Context context,App aApp, ViewHolder v) {
		super(context);
		m_Context = context;
		// A null holder means a new row: the item layout is inflated into this view, and each
		// widget is looked up once.
		if (v == null) {
			Log.d("ApPView"," v is null");
			holder =  new ViewHolder();
			LayoutInflater lInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lInflater.inflate(R.layout.item, this, true);					
			holder.m_vwAppText = (TextView) findViewById(R.id.appName);
			holder.m_vwAppDesc = (TextView) findViewById(R.id.appContext);
			holder.stat_img = (ImageView) findViewById(R.id.stat_img);
			holder.m_vwinstall = (TextView) findViewById(R.id.installed);
			holder.m_icon = (ImageView) findViewById(R.id.appIcon);
			holder.m_ch = (CheckBox) findViewById(R.id.checkBox1);
			holder.m_size = (TextView) findViewById(R.id.fileSize);
			holder.btnInfo = (ImageButton) findViewById(R.id.btnInfo);
			
		} else {			
			Log.d("ApPView","v is not null but why&");
			holder = v;
		}
		setTag(holder);
		setApp(aApp);
	}

	public App getApp() {
		return m_app;
	}
	public void click(){
			// Only apps that are not installed, or that have an update, can be toggled; the
			// non-short-circuit | evaluates both calls but gives the same result as ||.
			if ((!m_app.isInstalled()) | (m_app.isUpdate())){
				holder.m_ch.toggle();
			}
	}
	public void setApp(App aApp) {
		
		// A null App leaves the texts and m_app unchanged, but the two click listeners at the end
		// are still installed.
		if (aApp != null) {
			m_app = aApp;
			holder.m_vwAppText.setText(aApp.getName());
			holder.m_vwAppDesc.setText(aApp.getDescription());
			// Header row: the description "local" selects the common-apps title with an empty
			// description; any other value selects the regional title and its description. The
			// icon is hidden either way.
			if (aApp.getName().equals("separate")) {
				
					if (aApp.getDescription().equals("local")){
						holder.m_vwAppText.setText(R.string.common_aps);
						holder.m_vwAppDesc.setText("");
					}
					else{
						holder.m_vwAppText.setText(R.string.regional_aps);
						holder.m_vwAppDesc.setText(R.string.regional_aps_desc);
					}
					
				
				
				holder.m_icon.setVisibility(View.INVISIBLE);
			} else {
				
				try {
					holder.m_icon.setVisibility(View.VISIBLE);
					DrawableManager dm = new DrawableManager(); 
				if (aApp.getIcon() != null && !"".equals(aApp.getIcon())) {					
					
					// The icon path is the install URI plus the icon folder and file name, or the
					// local download path for entries whose top is "download". The icon folder is
					// created if it is missing; mkdir does not create parent folders.
					String url = aApp.getInstallURI()+ AppCategory.ICON_FOLDER +aApp.getIcon();
					if (aApp.getTop().equals("download"))	{
						url = AppCategory.DOWNLOAD_PATH + AppCategory.ICON_FOLDER +aApp.getIcon();
					}
					File icon_folder = new File(AppCategory.DOWNLOAD_PATH+AppCategory.ICON_FOLDER);
					final String url_res = url;
					if (!icon_folder.exists()){
						icon_folder.mkdir();				
					}			
					
					// A URL containing "http:" is fetched on a new thread and applied through
					// post, because views may be changed only on the UI thread. Any other URL is
					// read as a local file, with the default app icon when the file is missing or
					// empty.
					if (url.contains("http:"))	{
						new Thread(new Runnable() {
							public void run() {
								DrawableManager dm = new DrawableManager(); 
								final Drawable bitmap = dm.fetchDrawable(url_res);
								holder.m_icon.post(new Runnable() {
									@Override
									public void run() {
										holder.m_icon.setImageDrawable(bitmap);
										
									}
								});
							}
						}).start();
					}
					else{
						File icn = new File(url);
						if ((icn.exists()) && (icn.length()>0)){
							holder.m_icon.setImageURI(Uri.parse(url));
						} else {
							holder.m_icon.setImageResource(android.R.drawable.sym_def_app_icon);
						}
					}
					

					
					
				} else {
					// An empty or null icon name shows the bundled app icon.
					holder.m_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
					
				}
				} catch (Exception e) {
					// Any failure while loading the icon is only logged, and the rest of setApp
					// still runs.
					Log.d("WWW","error is " +aApp.getIcon());
				}
				
				
			}
			// The size line appears only for downloaded entries; for example, "1572864" bytes is
			// shown as "1.5 MB".
			if (!("download".equals(aApp.getTop()))){
				holder.m_ch.setVisibility(View.VISIBLE);
				holder.m_size.setVisibility(View.INVISIBLE);
			}else {
				holder.m_ch.setVisibility(View.VISIBLE);
				holder.m_size.setVisibility(View.VISIBLE);
				holder.m_size.setText(getResources().getString(R.string.file_size)+" "+getFriendlySize(aApp.getFileSize()));
			}
			// Installed without an update: the box is hidden and the check image is shown. With an
			// update: the box stays visible, its button drawable becomes transparent, and a
			// background image is drawn instead.
			if (aApp.isInstalled() && (!aApp.isUpdate())){
				holder.m_ch.setVisibility(View.INVISIBLE);
				holder.stat_img.setImageResource(R.drawable.check);
				holder.stat_img.setVisibility(View.VISIBLE);
			} else if (aApp.isUpdate()){
				holder.m_ch.setVisibility(View.VISIBLE);
				holder.m_ch.setButtonDrawable(R.color.full_trans);
				holder.m_ch.setBackgroundResource(R.drawable.checker_new);
			}
			
		
			// The listener is attached before setChecked below, so when restoring the saved state
			// changes the box, it runs and sends a message. arg1 is 1 for downloaded entries and
			// arg2 is 1 when checked; the App is read from the box's tag.
			holder.m_ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Message message_for_handler = new Message();
					message_for_handler.arg1 = 0;
					message_for_handler.arg2 = 0;					
					App tag_app = (App)holder.m_ch.getTag();
					if (tag_app.getTop().equals("download")){
						message_for_handler.arg1 = 1;
					}
				
					
					if (isChecked){
						message_for_handler.arg2 = 1;
					}
					tag_app.setCheck(isChecked);
					AppCategory.my_handler.sendMessage(message_for_handler);
				}
			}) ;	
			holder.m_ch.setTag(aApp);
			holder.m_ch.setChecked(aApp.getCheck());
		
		
		}
		// The info button and a tap on the row both act on m_app; a row tap toggles the box under
		// the same rule as click.
		holder.btnInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(getApp());
				
			}
		});
		 setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {					
				 CheckBox aCb = holder.m_ch;				
				 if (aCb != null) {					
					 if ((!m_app.isInstalled()) | (m_app.isUpdate())){
						 aCb.toggle();
					 }
				 }
				 
			 }
		 });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("AAAA", "key is "+keyCode);
		if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD){
			Toast t = Toast.makeText(m_Context, "aaaaa", Toast.LENGTH_SHORT);
			t.show();
			
		}
		return true;
	}
	/**
	 * Unlike setApp, this loads only local files and does so synchronously. When nothing is loaded
	 * it returns null and sets a fallback image on this row's icon view instead.
	 */
	public  Drawable getIcon(App aApp){
		DrawableManager dm = new DrawableManager(); 
		Drawable bitmap = null;
		if (aApp.getIcon() != null && !"".equals(aApp.getIcon())) {					
			
			String url = aApp.getInstallURI()+ AppCategory.ICON_FOLDER +aApp.getIcon();
			if (aApp.getTop().equals("download"))	{
				url = AppCategory.DOWNLOAD_PATH + AppCategory.ICON_FOLDER +aApp.getIcon();
			}
			File icon_folder = new File(AppCategory.DOWNLOAD_PATH+AppCategory.ICON_FOLDER);
			if (!icon_folder.exists()){
				icon_folder.mkdir();				
			}			
							
			File icn = new File(url);
			if ((icn.exists()) && (icn.length()>0)){
				bitmap = dm.fetchDrawable(url);
			}else {
				holder.m_icon.setImageResource(android.R.drawable.sym_def_app_icon);
			}
			
				
				
		} else {
			holder.m_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
			
		}
		return bitmap;
	}
	/**
	 * The version line is filled only when the version does not print as "0", and the permission
	 * line only when the text is non-empty. The custom title shows the icon from getIcon and the
	 * app name. The dialog is shown here and also returned.
	 */
	public AlertDialog showDialog(App aApp){		
		View lView = View.inflate(m_Context, R.layout.app_detail, null);
		((TextView) lView.findViewById(R.id.appContext)).setText(aApp.getDescription());
		String ver = ""+aApp.getVersion();
		if (!ver.equals("0")){
			ver = getResources().getString(R.string.version)+": "+ver;
			((TextView) lView.findViewById(R.id.version)).setText(ver);
		}
		String permission = aApp.getPermission();
		if (permission.length()>0){
			permission = getResources().getString(R.string.permission)+"\n"+permission;
			((TextView) lView.findViewById(R.id.permission_list)).setText(permission);
		}
		AlertDialog.Builder lBuild = new AlertDialog.Builder(m_Context).setView(lView).setCancelable(true);
		View tView = View.inflate(m_Context, R.layout.app_title	, null);		
		ImageView dr = ((ImageView) tView.findViewById(R.id.title_appIcon));
		dr.setImageDrawable(getIcon(aApp));
		TextView tv = ((TextView) tView.findViewById(R.id.title_appTitle));
		tv.setText(aApp.getName());
		lBuild.setCustomTitle(tView);
		lBuild.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog lAlertDialog = lBuild.create();
		lAlertDialog.show();
		return lAlertDialog;		
		
	}
	/**
	 * Divides by 1024 until the value is below 1024 or the last unit is reached; 100*size/1024/100
	 * equals size/1024. Example: "1572864" becomes 1536 and then 1.5 with k=2, formatted as "1.5
	 * MB". Null gives "0", values past the GB step stay in GB, and a non-numeric string throws
	 * NumberFormatException.
	 */
	private static String getFriendlySize(String val){
	    String res = "0";
	    if (val!=null){
	        double size = new Double(val);	        
	        int k=0;
	        String[] str = new String[]{"%.0f B","%.0f KB","%.1f MB","%.2f GB"};
	        while ((size>=1024) && (k<str.length-1)){
	            size = 100*size/1024/100;
	            k++;
	        }
	        res =  String.format(str[k], size);
	    }
	    return res;
	}
	/**
	 * Runs a blocking HTTP GET with the Apache client and returns the response body stream, which
	 * the caller must close.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }	
	
}
