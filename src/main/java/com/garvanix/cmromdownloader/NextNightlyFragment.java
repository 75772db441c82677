package com.garvanix.cmromdownloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.changelog.ChangelogInfo;

/**
 * Tab that checks the next nightly build and lists its pending changes. Tapping a row opens the
 * change page, and long-pressing offers sharing.
 */
public class NextNightlyFragment extends Fragment implements View.OnClickListener{

	private ListView listView;
	private Button checkButton;
	private View view;
	private ProgressBar progressBar;

	//listener dell'item
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView a, View v, int position, long id) {
			// The row position indexes Util.listaChangelogNext directly, so the adapter must keep
			// the same order as that list. The entry's id is appended to the review site base.
			Uri url = Uri.parse("http://review.cyanogenmod.com/"+
					Util.listaChangelogNext.get(position).getId());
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
		if (!Util.isPremiumVersion && mustShowAds && Util.getProbabilita()<5){
			if(Util.getProbabilita()<50){
				// The banner appears only when neither the free nor the paid edition of the
				// advertised app is installed. Otherwise the ad view keeps its layout visibility.
				if(Util.isPresentApp("com.devstudio.userdictionaryplusfree", getActivity())==false 
						&& Util.isPresentApp("com.devstudio.dictionaryplus",getActivity())==false){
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
				if(Util.isPresentApp("it.devstudio.eventsRecorderFree", getActivity())==false 
						&& Util.isPresentApp("it.devstudio.eventsRecorder",getActivity())==false){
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
			if(Util.thereIsConnection(getActivity())){
				//effettuo il parsing degli aggiornamenti
				Parse parse=new Parse();
				// The network work runs off the UI thread. The bar becomes visible right after
				// execute and is hidden in onPostExecute.
				parse.execute();
				progressBar.setVisibility(View.VISIBLE);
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result=false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu entries carry no ids, so the action is chosen by title. info.position indexes
		// Util.listaChangelogNext, the same list the adapter was built from.
		if(item.getTitle()==getString(R.string.shareTwitter)){
			Uri uri=Util.shareChangeTwitter(info.position, Util.listaChangelogNext);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			result=true;
		}
		else if(item.getTitle()==getString(R.string.shareGooglePlus)){
			Intent shareIntent= Util.shareChangeGooglePlus(info.position,getActivity(), Util.listaChangelogNext);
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
			if(Util.isDeviceSupportedByChangelogSite==null)
				Util.getIsSupportedByChangelogSite(view.getContext(),Util.device);
			//se è supportato dal changelog
			if(Util.isDeviceSupportedByChangelogSite){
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
			statoTextView.setTextColor(getResources().getColor(R.color.textview_new_build_found));
			
			//nascondo la barra di caricamento
			progressBar.setVisibility(View.INVISIBLE);

			//se tutto ok
			if(result!=-1){
				//se il dispositivo è supportato dal changelog
				if(Util.isDeviceSupportedByChangelogSite!=null && Util.isDeviceSupportedByChangelogSite){
					//se il parsing è stato eseguito correttamente
					if(changelogResult.result==-6){
				
						//adapter array
						final ArrayChangesAdapter listAdapter = new ArrayChangesAdapter(view.getContext(), R.layout.changelog_textview,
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
								
								if(Util.isPackageExists("com.google.android.apps.plus",getActivity())){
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
				else if(!Util.isDeviceSupportedByChangelogSite){
					if(isAdded())
						statoTextView.setText(getString(R.string.deviceNotSupported));
				}
				
			}
			else if(result==-1){
				// Only -1 counts as a failure here. It shows a retry toast and leaves the list as
				// it was.
				Util.showRetryToast(view.getContext());
			}


		}
	}
	

}
