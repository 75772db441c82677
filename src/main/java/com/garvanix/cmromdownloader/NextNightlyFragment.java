package com.garvanix.cmromdownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.models.ChangelogInfo;

import unnamed.ChangeAdapter;
import unnamed.LineageUpdateHelper;
import unnamed.NightlyFab;

/**
 * Tab that checks the next nightly build and lists its pending changes. Tapping a row opens the
 * change page, and long-pressing offers sharing.
 */
public class NextNightlyFragment extends Fragment implements View.OnClickListener{

	private ListView listView;
	private Button checkButton;
	private View view;
	private ProgressBar progressBar;
	//floating check button over the page; TabPageChangeListener shows it only while this page is on screen
	private static NightlyFab fab;
	private static boolean fabVisible=false;

	//listener dell'item
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView a, View v, int position, long id) {
			// The row position indexes LineageUpdateHelper.changesAfter directly, so the adapter must keep
			// the same order as that list. The entry's id is appended to the review site base.
			Uri url = Uri.parse("http://review.cyanogenmod.com/"+
					LineageUpdateHelper.changesAfter.get(position).getShort_id());
			Intent launchbrowser = new Intent(Intent.ACTION_VIEW,url);
			startActivity(launchbrowser);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container the fragment is not being placed in a layout, so nothing is inflated
		// and no listeners are set.
		if (container == null) {
			return null;
		}

		view=inflater.inflate(R.layout.nextnightly_tab, container, false);

		//the floating button is drawn over the page, at its bottom right
		FrameLayout page=new FrameLayout(getActivity());
		page.addView(view);
		view=page;
		fab=new NightlyFab(getActivity());
		fab.color=getResources().getColor(R.color.fab_normal);
		fab.bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.ic_cached_white_24dp);
		fab.reset();
		fab.setContentDescription(getString(R.string.checkforNew)+" "+getString(R.string.build));
		int fabSize=(int)(72*getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams fabParams=new FrameLayout.LayoutParams(fabSize, fabSize, Gravity.BOTTOM|Gravity.RIGHT);
		page.addView(fab, fabParams);
		setFabVisible(fabVisible);
		//the button checks as the check button does
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NextNightlyFragment.this.onClick(checkButton);
			}
		});

		//inizializzo checkbutton per parsare i changelog
		checkButton=(Button)view.findViewById(R.id.checkNextButton);
		checkButton.setOnClickListener(this);

		//inizializzo listview
		listView=(ListView)view.findViewById(R.id.nextChangelogListView);
		//set empty view
		listView.setEmptyView(view.findViewById(R.id.imgEmpty));

		//barra di caricamento
		progressBar=(ProgressBar)view.findViewById(R.id.progressBarNext);
		// The bar stays hidden until a check starts. onPostExecute hides it again.
		progressBar.setVisibility(View.INVISIBLE);

		//codice per inserire ADS, sono randomiche:
		//UDP o altro
		Boolean mustShowAds=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"mustShowAds", false);
		//Se la versione è premium non faccio vedere mai l'ad altrimenti 
		//faccio vedere il custom ad solo se la probabilità è sotto 5
		if (!Util.isPremiumVersion && mustShowAds && LineageUpdateHelper.getRandomNumber()<5){
			if(LineageUpdateHelper.getRandomNumber()<50){
				// The banner appears only when neither the free nor the paid edition of the
				// advertised app is installed. Otherwise the ad view keeps its layout visibility.
				if(LineageUpdateHelper.isPackageInstalled("com.devstudio.userdictionaryplusfree", getActivity())==false 
						&& LineageUpdateHelper.isPackageInstalled("com.devstudio.dictionaryplus",getActivity())==false){
					ImageView mioAds=(ImageView)view.findViewById(R.id.imgCustomAds);
					//setto la foto 
					mioAds.setBackgroundResource(R.drawable.udpads);
					//rendo visibile il banner
					mioAds.setVisibility(View.VISIBLE);
					//listener che al click apre il market sulla pagina dell'applicazione pubblicizzata
					mioAds.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Uri url =Uri.parse("market://details?id=com.devstudio.userdictionaryplusfree");
							Intent launchbrowser = new Intent(Intent.ACTION_VIEW,url);
							startActivity(launchbrowser);    
						}
					});
				}
			}
			else{
				// Same rule as the other banner: it shows only if neither edition of the
				// advertised app is present.
				if(LineageUpdateHelper.isPackageInstalled("it.devstudio.eventsRecorderFree", getActivity())==false 
						&& LineageUpdateHelper.isPackageInstalled("it.devstudio.eventsRecorder",getActivity())==false){
					ImageView mioAds=(ImageView)view.findViewById(R.id.imgCustomAds);
					//setto la foto 
					mioAds.setBackgroundResource(R.drawable.ad_eventsrecorder);
					//rendo visibile il banner
					mioAds.setVisibility(View.VISIBLE);
					//listener che al click apre il market sulla pagina dell'applicazione pubblicizzata
					mioAds.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Uri url =Uri.parse("market://details?id=it.devstudio.eventsRecorderFree");
							Intent launchbrowser = new Intent(Intent.ACTION_VIEW,url);
							startActivity(launchbrowser);    
						}
					});
				}
			}
		}

		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the check button starts a parse. Other views routed here are ignored.
		if(v==checkButton){
			//controllo se la connessione c'è
			if(LineageUpdateHelper.isNetworkAvailable(getActivity())){
				//effettuo il parsing degli aggiornamenti
				Parse parse=new Parse();
				// The network work runs off the UI thread. The bar becomes visible right after
				// execute and is hidden in onPostExecute.
				parse.execute();
				progressBar.setVisibility(View.VISIBLE);
				//the floating button turns until the check ends (reset first places the turn's
				//centre at the middle of its current size)
				fab.reset();
				fab.setEnabled(false);
				fab.startAnimation(fab.rotateAnimation);
			}
			else{

				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.error_noConnectionTitle));
				alert.setMessage(getString(R.string.error_noConnection));
				alert.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();

			}

		}
	}
	
	/**
	 * Shows the floating button while this page is on screen and hides it on the other pages.
	 */
	public static void setFabVisible(boolean visible) {
		fabVisible=visible;
		if(fab!=null){
			if(visible)
				fab.setVisibility(View.VISIBLE);
			else
				fab.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result=false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu entries carry no ids, so the action is chosen by title. info.position indexes
		// LineageUpdateHelper.changesAfter, which holds the same changes as the adapter's list.
		if(item.getTitle()==getString(R.string.shareTwitter)){
			Uri uri=LineageUpdateHelper.getTweetUri(info.position, LineageUpdateHelper.changesAfter);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			result=true;
		}
		else if(item.getTitle()==getString(R.string.shareGooglePlus)){
			Intent shareIntent= LineageUpdateHelper.getShareIntent(info.position,getActivity(), LineageUpdateHelper.changesAfter);
			startActivity(shareIntent);
			result=true;
		}
		return result;
	}


	/**
	 * Background check for the next build. -1 from Util.getNextCMInfo means failure. -8 means the
	 * changelog should be fetched. Any other value is passed through unchanged.
	 */
	public class Parse extends AsyncTask<Void, Void,Integer >{ //<indicaparametri passatiesecutione,durantetask,checkedvalore
		
		private ChangelogInfo changelogResult=null;
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// This stays 0 when the device is not supported by the changelog site, so
			// onPostExecute does not treat that case as an error.
			int resultGettingInfo=0;
			
			//controllo se il dispositivo è supportato dal changelog
			if(LineageUpdateHelper.isChangelogSupported==null)
				LineageUpdateHelper.checkChangelogSupport(view.getContext(),LineageUpdateHelper.device);
			//se è supportato dal changelog (still unknown when the check itself failed: a retry)
			if(LineageUpdateHelper.isChangelogSupported==null)
				return -1;
			if(LineageUpdateHelper.isChangelogSupported){
				//recupero le informazioni sulla build successiva
				resultGettingInfo=Util.getNextCMInfo();
				//se qualcosa è andato storto
				if(resultGettingInfo==-1){
					return -1;//restituisco errore
				}
				else if(resultGettingInfo==-8){
					//recupero il changelog delle versione successiva
					changelogResult=Util.getChangelogNextBuild();
				}
			}
			// changelogResult is set only on the -8 path. On every other path it stays null.
			return resultGettingInfo;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			TextView statoTextView=(TextView)view.findViewById(R.id.statoNextTextView);
			// The color is set before the outcome is known, so every status message below uses it.
			if(isAdded())
				statoTextView.setTextColor(getResources().getColor(R.color.textview_new_build_found));
			
			//nascondo la barra di caricamento
			progressBar.setVisibility(View.INVISIBLE);
			fab.reset();

			//se tutto ok
			if(result!=-1){
				//se il dispositivo è supportato dal changelog
				if(LineageUpdateHelper.isChangelogSupported!=null && LineageUpdateHelper.isChangelogSupported){
					//se il parsing è stato eseguito correttamente
					if(changelogResult.result==-6){
				
						//adapter array
						final ChangeAdapter listAdapter = new ChangeAdapter(view.getContext(), R.layout.changelog_textview,
								changelogResult.array);
						//riempio la lista
						listView.setAdapter(listAdapter);
						//setto il click listener
						listView.setOnItemClickListener(clickListener);
						
						
						// The Google+ entry is always added, but disabled when that app is
						// missing. This keeps the menu the same and makes clear why sharing is
						// unavailable.
						listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
							@Override
							public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

								menu.add(R.string.shareTwitter);
								
								if(LineageUpdateHelper.isPackageInstalled("com.google.android.apps.plus",getActivity())){
									menu.add(R.string.shareGooglePlus);
								}
								else
									menu.add(R.string.shareGooglePlus).setEnabled(false);
								
							}});
						
						
						// The task can finish after the fragment is detached, and getString needs
						// an attached fragment, so each status text is guarded.
						if(isAdded())
							statoTextView.setText(getString(R.string.message_next_build));
					}
					else if(changelogResult.result==-7){
						if(isAdded())
							statoTextView.setText(getString(R.string.noChangelog));
					}
					

				}
				//se il dispositivo non è supportato dal changelog
				else if(!LineageUpdateHelper.isChangelogSupported){
					if(isAdded())
						statoTextView.setText(getString(R.string.deviceNotSupported));
				}
				
			}
			else if(result==-1){
				// Only -1 counts as a failure here. It shows a retry toast and leaves the list as
				// it was.
				LineageUpdateHelper.showRetryToast(view.getContext());
			}


		}
	}
	

}
