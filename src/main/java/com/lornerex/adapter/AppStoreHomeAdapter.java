/*
 * List adapter that draws one store row per HomeObject and handles the row's download or follow
 * button. Each bind resets the row, reuses a ViewHolder, and picks a layout from appType: native
 * apps are matched by package name against a cached list of installed packages to show the version
 * or an uninstalled label, and light apps hide the size and operation area. The constructor
 * registers two broadcast receivers that rewrite the loadnum text of matching items, so the owner
 * must call unRegisterReceiver and unRegisterFollowReceiver. A click acts on the isWhat value
 * captured at bind time: 1 and 2 open DownLoadManagerActivity, while 16 and 17 set the item to 18
 * and start a follow request.
 */
package com.lornerex.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerex.R;
import com.lornerex.activity.DownLoadManagerActivity;
import com.lornerex.domain.HomeObject;
import com.lornerex.util.AppConfigs;
import com.lornerex.util.FollowLightAppManager;
import com.lornerex.util.ToastUtil;
import com.lornerex.view.HomeStarLinearLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class AppStoreHomeAdapter extends BaseAdapter{
	protected static final String Tag=AppStoreHomeAdapter.class.getSimpleName();
	private ImageLoader imageLoader;
	private Context context;
	private List<HomeObject> olist;
	private DisplayImageOptions options;
	private List<PackageInfo> packageInfoList;
	private FollowLightAppManager followLightAppManager;
	private LoadNumReceiver loadNumReceiver;//下载完成后更新下载数
	/**
	 * Registered in the constructor; copies a pushed followNum into matching items' loadnum.
	 */
	private FollowNumReceiver followReceiver;
	public AppStoreHomeAdapter(Context context,List<HomeObject> olist,FollowLightAppManager followLightAppManager){
		this.imageLoader = ImageLoader.getInstance();
		this.context = context;
		this.olist = olist;
		this.followLightAppManager=followLightAppManager;
		options = new DisplayImageOptions.Builder()  
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.picture_loading)
		.showImageForEmptyUri(R.drawable.picture_loading)
		.showImageOnFail(R.drawable.picture_loading)
		.cacheInMemory(true).cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(0)).build();
		// Each adapter instance registers its own pair of receivers on context; they stay
		// registered until the matching unregister methods are called with the same context.
		regeisterReceiver();
		regeisterFollowReceiver();
		PackageManager packageManager = context.getPackageManager();
		// The installed package list is read here and again at each notifyDataSetChanged.
		packageInfoList = packageManager.getInstalledPackages(0);
	}

	@Override
	public void notifyDataSetChanged() {
		// The package list is re-read before every redraw, so a row's installed state reflects
		// installs made since the adapter was built.
		packageInfoList = context.getPackageManager().getInstalledPackages(0);
		super.notifyDataSetChanged();
	}
	
	public void regeisterReceiver(){
		IntentFilter inf=new IntentFilter();
		// The sender must broadcast this exact action string for download counts to update.
		inf.addAction("com.lornerex.view.DetailHearderLinearLayout.SENDUPDATE");
		loadNumReceiver=new LoadNumReceiver();
		context.registerReceiver(loadNumReceiver, inf);
	}
	
	public void unRegisterReceiver(){
		if(loadNumReceiver!=null){
			context.unregisterReceiver(loadNumReceiver);
		}
	}

	public void regeisterFollowReceiver(){
		IntentFilter inf=new IntentFilter();
		inf.addAction("com.appStore.action.followNum");
		followReceiver=new FollowNumReceiver();
		context.registerReceiver(followReceiver, inf);
	}
	
	public void unRegisterFollowReceiver(){
		if(followReceiver!=null){
			context.unregisterReceiver(followReceiver);
		}
	}
	
	
	@Override
	public int getCount() {
		return olist.size();
	}

	@Override
	public Object getItem(int position) {
		return olist.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled row keeps its holder in the view tag, so findViewById runs only once per
		// inflated view.
		if(convertView == null){
			holder=new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(com.lornerex.R.layout.item_home, null);
			holder.appicon=(ImageView) convertView.findViewById(R.id.appicon);
			holder.appname=(TextView) convertView.findViewById(R.id.appname);
			holder.popular=(HomeStarLinearLayout) convertView.findViewById(R.id.popular);
			holder.detail=(TextView) convertView.findViewById(R.id.detail);
			holder.opratoin=(TextView) convertView.findViewById(R.id.opratoin);
			holder.loadnum=(TextView) convertView.findViewById(R.id.loadnum);
			holder.opration=(RelativeLayout) convertView.findViewById(R.id.opration);
			holder.op_iv=(ImageView) convertView.findViewById(R.id.op_iv);
			holder.op_name=(TextView) convertView.findViewById(R.id.op_name);
			holder.appType=(TextView) convertView.findViewById(R.id.apptype);
			holder.nothig=(TextView) convertView.findViewById(R.id.nothing);
			holder.nothig1=(TextView) convertView.findViewById(R.id.nothid1);
			holder.appsize=(TextView) convertView.findViewById(R.id.appsize);
			holder.isApp=(TextView) convertView.findViewById(R.id.isapp);
			holder.version_tv=(TextView) convertView.findViewById(R.id.version_tv);
			holder.isinstall = (TextView)convertView.findViewById(R.id.isinstall);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		final HomeObject ho=olist.get(position);
		holder.appname.setText(ho.getName());
		holder.detail.setText(ho.getAppDescription());
		holder.loadnum.setText(ho.getLoadnum());
		int rating=ho.getRating();
		holder.popular.setScore(rating);
		String apptypes=ho.getAppType();
		// The visibilities are reset on every bind because a recycled view keeps whatever the
		// previous row set, for example a light-app row reused for a native app.
		holder.opration.setVisibility(View.VISIBLE);
		holder.version_tv.setVisibility(View.GONE);
		holder.isinstall.setVisibility(View.GONE);
		if("nativeApp".equals(apptypes)){//原生应用
			holder.opration.setVisibility(View.VISIBLE);
			holder.opratoin.setText(R.string.download);
			holder.appType.setText("APP");
			holder.appsize.setText(ho.getAppsize());
			holder.nothig.setVisibility(View.VISIBLE);
			holder.appsize.setVisibility(View.VISIBLE);
			holder.nothig1.setVisibility(View.VISIBLE);
			holder.isApp.setText("APP");
			boolean installed = false;
			if(packageInfoList != null){
			// Every installed package is scanned for each bound row, and a match is by exact
			// package name.
			for (PackageInfo info:packageInfoList) {
				Log.i(Tag, "取到本地版本号,banben");
				Log.i(Tag, info.packageName+"-------"+ho.getAppPackageName());
				if(info.packageName.equals(ho.getAppPackageName())){
					Log.i(Tag, "包名相同");
					installed = true;
					 String nativeVersionName = info.versionName;
					 holder.version_tv.setVisibility(View.VISIBLE);
					 // Versions are compared as versionName strings. For example, installed "1.2"
					 // against offered "1.3" shows the version label followed by "1.2->1.3", and
					 // equal strings show the latest-version text.
					 if (nativeVersionName.equals(ho.getVersionName())) {
							holder.version_tv.setText(R.string.lastestVersion);
					 }else {
							holder.version_tv.setText(context.getString(R.string.version) +nativeVersionName+"->"+ho.getVersionName());
					}
				}
			}
			}
			// No package matched, so the version line is hidden and a green "not installed" label
			// is shown instead.
			if(!installed){
				Log.i(Tag, "取不到本地版本号，未安装");
				holder.version_tv.setVisibility(View.GONE);
				Log.i(Tag, "取1");
				holder.isinstall.setVisibility(View.VISIBLE);
				Log.i(Tag, "取2");
				holder.isinstall.setText("未安装");
				Log.i(Tag, "取3");
				holder.isinstall.setTextColor(Color.parseColor("#00FF00"));
				Log.i(Tag, "取4");
			}
			// INVISIBLE hides the button but keeps its space, so row alignment does not shift.
			if (ho.isHiddenButton())
			{
				holder.opration.setVisibility(View.INVISIBLE);
			}else {
				holder.opration.setVisibility(View.VISIBLE);
			}
		}else if("lightApp".equals(apptypes)){//轻应用
			holder.opratoin.setText(R.string.attention);
			holder.appType.setText(context.getString(R.string.light)+context.getString(R.string.application3));
			holder.isApp.setText(R.string.lightApplication);
			holder.nothig.setVisibility(View.INVISIBLE);
			holder.appsize.setVisibility(View.INVISIBLE);
			holder.nothig1.setVisibility(View.INVISIBLE);
			holder.version_tv.setVisibility(View.GONE);
			holder.isinstall.setVisibility(View.GONE);
			holder.opration.setVisibility(View.INVISIBLE);
		}
		// The click handler uses this captured value, so a new isWhat takes effect only after
		// notifyDataSetChanged rebinds the row.
		final int isWhat=ho.getIsWhat();
		holder.op_name.setText(ho.getOp_name());
		holder.op_iv.setBackgroundResource(ho.getOp_Image());		
		// The icon URL is AppConfigs.URL_PATH followed by the item's relative imgPath.
		imageLoader.displayImage(AppConfigs.URL_PATH+ho.getImgPath(), holder.appicon,
				options);		
		holder.opration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (isWhat) {
				case 1:
					Intent it=new Intent(context,DownLoadManagerActivity.class);
					Bundle bundle=new Bundle();
					bundle.putSerializable("app", ho);
					String ulr = ho.getAppPackagePath();
					Log.e(Tag, "AppPackagePath:  " + ulr);
					// A null or empty package path, or a size of exactly "0", shows a toast and
					// does not start the download screen.
					if(ulr==null||ulr.equals("")){
						ToastUtil.show(context, context.getString(R.string.notFind));
						Log.e(Tag, "服务器端文件不存在");
					}else {
						if(ho.getAppsize()!=null){
							if(ho.getAppsize().equals("0")){
								ToastUtil.show(context, context.getString(R.string.notFind));
								return;
							}
						}
					it.putExtra("theApp", bundle);
					context.startActivity(it);
					}
					break;
				case 2:
					// Same as case 1, except the bundle is attached before the path and size
					// checks.
					Intent it1=new Intent(context,DownLoadManagerActivity.class);
					Bundle bundle1=new Bundle();
					bundle1.putSerializable("app", ho);
					it1.putExtra("theApp", bundle1);
					String ulr1 = ho.getAppPackagePath();
					Log.e(Tag, "AppPackagePath:  " + ulr1);
					if(ulr1==null||ulr1.equals("")){
						ToastUtil.show(context, context.getString(R.string.notFind));
						Log.e(Tag, "服务器端文件不存在");
					}else {
						if(ho.getAppsize()!=null){
							if(ho.getAppsize().equals("0")){
								ToastUtil.show(context, context.getString(R.string.notFind));
								return;
							}
						}
					it1.putExtra("theApp", bundle1);
					context.startActivity(it1);
					}
					break;
				case 17:
					// 18 is set and redrawn before the request, so the row shows the pending
					// state; the arguments "0","1" pass the new and old follow state.
					ho.setIsWhat(18);	
					notifyDataSetChanged();
					followLightAppManager.followApp(ho.getAppId(), "0", "1");
					break;
				case 16:
					// Follow increments the displayed count first, for example "41" becomes "42",
					// so loadnum must hold a decimal integer here.
					int sum=Integer.valueOf(ho.getLoadnum());
					sum++;
					olist.get(position).setLoadnum(String.valueOf(sum));
					ho.setIsWhat(18);
					notifyDataSetChanged();
					// The arguments "1","0" pass the new follow state and the old one, and
					// FollowChange later restores or confirms the item's state.
					followLightAppManager.followApp(ho.getAppId(), "1", "0");
					break;

				default:
					break;
				}
				
			}
		});

		return convertView;
	}
	class ViewHolder{
		private ImageView appicon;
		private TextView appname;
		private HomeStarLinearLayout popular;
		private TextView detail;
		private TextView opratoin;
		private TextView loadnum;
		private RelativeLayout opration;
		private ImageView op_iv;
		private TextView op_name;
		private TextView appType;
		private TextView nothig;
	    private TextView nothig1;
	    private TextView isApp;
	    private TextView version_tv;
	    private TextView isinstall;
		private TextView appsize;
		private String appId;
	}
	//=====广播接收器，用于下载完成后修改下载数
	public class LoadNumReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The count changes only when downloadNumUpdate is true. Every item with the given
			// appId gains one, for example "7" becomes "8", and a redraw follows each match.
			if(intent!=null){
				String appId=intent.getStringExtra("appId");
				boolean isUpdate=intent.getBooleanExtra("downloadNumUpdate",false);
				Log.e("AppStoreHome", "appId  :"+appId+"  isUpdate: "+isUpdate);
				if(isUpdate){
					for (HomeObject ho:olist) {
						if(ho.getAppId().equals(appId)){							
							int sum1=Integer.valueOf(ho.getLoadnum());
							ho.setLoadnum(String.valueOf(sum1+1));	
							notifyDataSetChanged();
						}
					}					
				}
			}			
		}		
	}
	public class FollowNumReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				String appId=intent.getStringExtra("appId");
				String followNum=intent.getStringExtra("followNum");
				for (HomeObject ho:olist) {
					if(ho.getAppId().equals(appId)){							
						// The follow count pushed by the sender overwrites loadnum for every
						// matching item, so the row's count text shows the follower number.
						ho.setLoadnum(followNum);	
						notifyDataSetChanged();
					}
				}					
			}			
		}		
	}
}
