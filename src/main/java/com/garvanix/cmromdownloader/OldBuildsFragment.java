package com.garvanix.cmromdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.socialize.EntityUtils;
import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.listener.entity.EntityGetListener;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.LineageUpdateHelper;

/**
 * Tab listing older builds in two expandable groups, with their changelog and per-build ratings.
 * Long-pressing a build whose project is a URL offers to download it.
 */
public class OldBuildsFragment extends Fragment implements View.OnClickListener{

	private View view;
	private Button oldButton;
	private ExpandableListAdapter expandableListAdapter;
	private ExpandableListView listView;
	private ProgressBar progressBar;
	private Parse parse;


	private ExpandableListView.OnChildClickListener onChildClickListener=new ExpandableListView.OnChildClickListener(){
		@Override
		public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
			//posizione della build in lista
			int position=0;
			//primo gruppo
			if (groupPosition == 0) { 
				// Flat list indexes skip one entry ahead of each group. For example, if group 0
				// has 3 children, child 0 of group 1 maps to 2+3+0=5 in Util.listaChangelogOld.
				position=childPosition+1;
			} 
			//secondo gruppo
			else if(groupPosition ==1) { 
				position=(2+(expandableListAdapter.getChildrenCount(0)+childPosition));				
			}
			Uri url = Uri.parse("http://review.cyanogenmod.com/"+
					Util.listaChangelogOld.get(position).getShort_id());
			Intent launchbrowser = new Intent(Intent.ACTION_VIEW,url);
			startActivity(launchbrowser);
			
			// Returning false leaves the click unconsumed, so the list still handles it.
			return false;
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener=new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int viewPosition, long l) {

			//se il primo gruppo dell'expandableListView è aperto 
			boolean is0Open=listView.isGroupExpanded(0);

			// viewPosition counts visible rows. When group 0 is collapsed, row 1 and the rows after
			// it (group 1 and its children) skip group 0's hidden children. For example, 3 children
			// in group 0 map row 1 to 1+3=4.
			if(is0Open==false && viewPosition>=1)
				viewPosition+=expandableListAdapter.getChildrenCount(0);

			// A final copy is needed because the dialog listener below reads the index after this
			// method returns.
			final int finalPosition=viewPosition;

			//se ho almeno un build in lista
			if(Util.listaChangelogOld.size()>0){

				// Only entries whose project field is an http URL can be downloaded. Other rows
				// ignore the long press.
				if(Util.listaChangelogOld.get(viewPosition).getProject().startsWith("http")){

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.download));
					alert.setMessage(getString(R.string.areYouSure)+" "+
							Util.listaChangelogOld.get(viewPosition).getSubject());
					alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							//faccio un downloadInfo mettendo dentro le informazioni del file da scaricare
							UpdateInfo downloadInfo;

							//md5 del sito
							Util.md5_site=Util.listaChangelogOld.get(finalPosition).getUpdated();

							long timestampBuild=Util.listaChangelogOld.get(finalPosition).getTimestamp_dividiOldBuilds();
							downloadInfo=new UpdateInfo(Util.listaChangelogOld.get(finalPosition).getSubject(),
									timestampBuild,
									Util.listaChangelogOld.get(finalPosition).getProject(),					
									Util.md5_site);

							// The download starts only after the user confirms. Choosing no just
							// closes the dialog.
							Util.download(getActivity(), downloadInfo);

						}


					});
					alert.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alert.show();

				}
			}
			return false;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		view=inflater.inflate(R.layout.oldbuilds_tab, container, false);

		//inizializzo il bottone per parsare i changelog
		oldButton=(Button)view.findViewById(R.id.oldButton);
		oldButton.setOnClickListener(this);
		//listview
		listView=(ExpandableListView)view.findViewById(R.id.oldExpandableListView);
		//set empty
		listView.setEmptyView(view.findViewById(R.id.imgEmpty));
		//progress
		progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		return view;
	}

	/**
	 * Told by TabPageChangeListener whether this page is the one on screen.
	 */
	public void setPageSelected(boolean selected) {
		setUserVisibleHint(selected);
	}


	@Override
	public void onClick(View v) {

		//controllo se la connessione c'è
		if(LineageUpdateHelper.isNetworkAvailable(getActivity())){

			parse=new Parse();
			// Every tap starts a new task. The field keeps only the most recent one.
			parse.execute();

			//metto la barra di caricamento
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


	//asyntask che parsa i changelogs
	public class Parse extends AsyncTask<Void, Void, ArrayList<Change> >{ //<indicaparametri passatiesecutione,durantetask,checkedvalore
		
		/**
		 * Filled in the background and read in onPostExecute. Null means the update page could not
		 * be parsed.
		 */
		private ArrayList<UpdateInfo> infoOldBuild_list=null;

		@Override
		protected ArrayList<Change> doInBackground(Void... params) {
			
			//parsing ultimi change log
			ArrayList<Change>array=null;
			
			//se è null allora controllare se il dispositivo è supportato dal sito dei changelog
			if(LineageUpdateHelper.isChangelogSupported==null)
				LineageUpdateHelper.checkChangelogSupport(view.getContext(),LineageUpdateHelper.device);
			//se è supportato dal changelog 
			if(LineageUpdateHelper.isChangelogSupported!=null && LineageUpdateHelper.isChangelogSupported){
				//prendo il changelog delle vecchie build
				array=Util.getChangelogOldBuilds();
			}
			//altrimenti non posso parsare i changelog(potrebbe essere variabile null)
			
			//parso la pagina dell'update
			infoOldBuild_list=Util.getOldCMInfo();
			
			return array;
		}

		@Override
		protected void onPostExecute(ArrayList<Change> array) {
			
			TextView statoTextView=(TextView)view.findViewById(R.id.statoTextView);

			progressBar.setVisibility(View.INVISIBLE);

			//se non si sa ancora se il dispositivo è supportato
			if(LineageUpdateHelper.isChangelogSupported==null){
				LineageUpdateHelper.showRetryToast(view.getContext());				
			}
			else if(LineageUpdateHelper.isChangelogSupported){

				//se c'è qualcosa da inserire
				if(infoOldBuild_list!=null && infoOldBuild_list.size()>0){
					
					//se riesco a parsare il changlog
					if(array!=null){
						//se la lista del changelog non è vuota
						if(array.size()!=0){
							if(isAdded()){
								statoTextView.setTextColor(getResources().getColor(R.color.textview_new_build_found));
								statoTextView.setText(getString(R.string.message_lastBuilds));
							}
						}
						//altrimenti
						else{
							statoTextView.setTextColor(Color.DKGRAY);
							if(isAdded())
								statoTextView.setText(getString(R.string.noChangelog));
						}
					}
					
					// The adapter is set before the ratings are requested, because the rating
					// callbacks look up rows with listView.getChildAt.
					expandableListAdapter=Util.dividiOldChangelogSezioni(infoOldBuild_list,(Activity)view.getContext());

					//riempio la lista
					listView.setAdapter(expandableListAdapter);

					//se ho almeno due build:
					int posizione=1;
					// The second build's rating is requested only when the list has at least two
					// entries and that entry is not null.
					if(infoOldBuild_list.size()>posizione && infoOldBuild_list.get(posizione)!=null){
						// New Entity instance.
						String entityKey2="http://www.devstudio.example/"+infoOldBuild_list.get(posizione).getName();
						EntityUtils.getEntity(getActivity(),  entityKey2,
								new EntityGetListener(){

							@Override
							public void onGet(Entity entity) {
								int voto=0;
								if (entity.getMetaData() != null){
									try{
										//metadata di socialize
										JSONObject jsonObjectRating = new JSONObject(entity.getMetaData());	
										//ottengo il numero di voti per ogni stella voto
										//MEDIA-->((numero voti stella)/Σ voti)*voto stella
										int numero1Star=jsonObjectRating.getInt("ratingLabel1");
										int numero2Star=jsonObjectRating.getInt("ratingLabel2");
										int numero3Star=jsonObjectRating.getInt("ratingLabel3");
										int numero4Star=jsonObjectRating.getInt("ratingLabel4");
										int numero5Star=jsonObjectRating.getInt("ratingLabel5");
										//calcolo la sommatoria dei voti
										int totaleNumeroVoti=numero1Star+numero2Star+numero3Star+numero4Star+numero5Star;
										//se nessun voto ressetto tutto
										if(totaleNumeroVoti==0)
											voto=0;
										else
											voto=(numero1Star+(numero2Star*2)+(numero3Star*3)+(numero4Star*4)+(numero5Star*5))/totaleNumeroVoti;
										//trovo la ratingBar nella riga del gruppo 1
										// getChildAt counts only rows currently on screen, so the
										// group's flat index is taken relative to the first of them.
										int position=listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))-listView.getFirstVisiblePosition();
										RatingBar ratingBar=(RatingBar)listView.getChildAt(position).findViewById(R.id.list_header_ratingBar);
										ratingBar.setRating(voto);
										//text view sotto
										TextView numberRatings=
												(TextView)listView.getChildAt(position).findViewById(R.id.list_header_numberRatings);
										numberRatings.setText("("+totaleNumeroVoti+")");

									}
									catch(Exception e){
										e.printStackTrace();
									}
								}

							}//on get


							@Override
							public void onError(SocializeException error) {
								//se l'errore non è dovuto all'entità inesistente
								if(!isNotFoundError(error) && isAdded()) 
									Toast.makeText(getActivity(), getString(R.string.errorRetrievingRatings2build),
											Toast.LENGTH_SHORT).show();
							}				
						});

					}

					if(infoOldBuild_list.get(0)!=null){
						//new Entity instance.
						String entityKey="http://www.devstudio.example/"+infoOldBuild_list.get(0).getName();
						EntityUtils.getEntity(getActivity(),  entityKey,
								new EntityGetListener(){

							@Override
							public void onGet(Entity entity) {

								int voto=0;

								if (entity.getMetaData() != null){
									try{
										//metadata di socialize
										JSONObject jsonObjectRating = new JSONObject(entity.getMetaData());	

										//ottengo il numero di voti per ogni stella voto
										//MEDIA-->((numero voti stella)/Σ voti)*voto stella
										int numero1Star=jsonObjectRating.getInt("ratingLabel1");
										int numero2Star=jsonObjectRating.getInt("ratingLabel2");
										int numero3Star=jsonObjectRating.getInt("ratingLabel3");
										int numero4Star=jsonObjectRating.getInt("ratingLabel4");
										int numero5Star=jsonObjectRating.getInt("ratingLabel5");

										//calcolo la sommatoria dei voti
										int totaleNumeroVoti=numero1Star+numero2Star+numero3Star+numero4Star+numero5Star;

										//se nessun voto ressetto tutto
										if(totaleNumeroVoti==0)
											voto=0;
										else
											voto=(numero1Star+(numero2Star*2)+(numero3Star*3)+(numero4Star*4)+(numero5Star*5))/totaleNumeroVoti;

										//trovo la ratingBar nella riga del gruppo 0
										int position=listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0))-listView.getFirstVisiblePosition();
										RatingBar ratingBar=(RatingBar)listView.getChildAt(position).findViewById(R.id.list_header_ratingBar);
										ratingBar.setRating(voto);

										//text view sotto
										TextView numberRatings=(TextView)listView.getChildAt(position).findViewById(R.id.list_header_numberRatings);
										numberRatings.setText("("+totaleNumeroVoti+")");

									}
									catch(Exception e){
										e.printStackTrace();
									}
								}

							}//onget

							@Override
							public void onError(SocializeException error) {
								//se l'errore non è dovuto all'entità inesistente
								if(!isNotFoundError(error) && isAdded()) 
									Toast.makeText(getActivity(), getString(R.string.errorRetrievingRatings2build),
											Toast.LENGTH_SHORT).show();


							}				
						});

					}

					// Listeners are attached only once there is data for the flat-index mapping to
					// use.
					listView.setOnChildClickListener(onChildClickListener);

					listView.setOnItemLongClickListener(onItemLongClickListener);

				}//if
				//ho degli errori nel parsing della pagina dell'update
				else if(infoOldBuild_list==null){
					LineageUpdateHelper.showRetryToast(view.getContext());
				}
			}//se supportato changelog site
			//se il dispositivo non è supportato dal changelog
			else if(!LineageUpdateHelper.isChangelogSupported){
				// Without support no list is filled. Only the status text changes.
				if(isAdded())
					statoTextView.setText(getString(R.string.deviceNotSupported));
			}
			
		}
	}

}
