/*
 * Shows a paged grid of groups fetched from a server in one of three modes: all groups, a text
 * search, or the user's own groups, picked by the busqueda and propios fields. cargarGrupos
 * fetches the current page on a worker thread and passes it to mostrarGrupos on the UI thread,
 * which appends it to the adapter. Scrolling to the end raises pagina and loads again until an
 * empty page sets ultimo, and every mode switch calls restaurarLista first so paging restarts at
 * page one. Tapping a group opens it, reports a pending authorization, or offers to join. Joining
 * or creating a group also writes it to the local SQLite tables before reloading or moving to the
 * group's announcements screen.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorGrupos;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class ListaGrupos extends Activity{

/**
 * Opened by abrirBaseDatos and closed right after the writes in agregarGrupoBaseDatos, so it is
 * not kept open between calls.
 */
private SQLiteDatabase baseDatos;
/**
 * 1-based page number sent to the server; restaurarLista sets it back to 1 and the scroll listener
 * increments it.
 */
private int pagina = 1;
/**
 * Incremented by every cargarGrupos call; a fetched page is shown only if no newer load has
 * started since it was requested.
 */
private int turno = 0;
private AlertDialog alertDialog;
private AdaptadorGrupos adapGrupos = null;
/**
 * Stops the scroll listener from starting a second load. It starts true so nothing loads before
 * the first page arrives, and only mostrarGrupos clears it, on a non-empty page.
 */
private boolean loading=true;
/**
 * Set when the server returns an empty page; it blocks further scroll loads until restaurarLista
 * clears it.
 */
private boolean ultimo = false;
private boolean reset = true;
/**
 * Search text; when non-null it selects search mode, which cargarGrupos checks before propios.
 */
private String busqueda=null;
/**
 * True while the grid shows the user's own groups and no search is active.
 */
private boolean propios=false;

	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.listagrupos);
		
		MainActivity.validarActivityUsuario(this);
				
		Button botonAnunciosGrupos = (Button) findViewById(R.id.botonAnunciosGrupos);
		botonAnunciosGrupos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ListaGrupos.this,AnunciosGrupo.class));
				// The screen finishes after starting the next one, so it does not stay on the back
				// stack.
				finish();
			}
		});
		
		Button botonHome = (Button) findViewById(R.id.botonHome);
		botonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ListaGrupos.this,MenuPrincipal.class));
				finish();
			}
		});
		
		Button botonCrearGrupo = (Button) findViewById(R.id.botonCrearGrupo);
		botonCrearGrupo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogoCrearGrupo();
			}
		});
		
		Button botonBuscar = (Button) findViewById(R.id.botonBuscar);
		botonBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogoBusqueda();
			}
		});		
		
		Button botonGruposPropios = (Button) findViewById(R.id.botonGruposPropios);
		botonGruposPropios.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is cleared and paging reset before the mode changes, so pages from the
				// previous mode are not mixed in. busqueda is nulled because a search would
				// otherwise take precedence over propios.
				restaurarLista();
				busqueda=null;
				((TextView) findViewById(R.id.textoTitulo)).setText(R.string.grupos_favoritos);
				findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
				propios=true;
				cargarGrupos();
			}
		});
		
		GridView listaGrupos = (GridView) findViewById(R.id.listaGrupos);
		listaGrupos.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last item is visible, e.g. first 8 plus 12 visible equals a total
				// of 20. On an empty grid 0+0==0 is also true, which is why the loading check
				// matters.
				boolean loadMore = (firstVisibleItem + visibleItemCount == totalItemCount);
	 
				if(!loading && loadMore && !ultimo) {
					loading = true;
					// The page is advanced before the load, and cargarGrupos reads pagina on its
					// worker thread.
					pagina++;
					cargarGrupos();
				}
			}
		});
		
		
		Button botonRestaurar = (Button) findViewById(R.id.botonRestaurar);
		botonRestaurar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hiding the restore button marks the return to the default all-groups mode.
				v.setVisibility(View.GONE);
				busqueda=null;
				propios=false;
				restaurarLista();
				((TextView) findViewById(R.id.textoTitulo)).setText(R.string.todos_los_grupos);
				cargarGrupos();
			}
		});
		
		// With favoritos set, performClick runs the own-groups handler, which starts the first
		// load itself. Otherwise a plain all-groups load starts.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			if(extras.getBoolean("favoritos")){
				botonGruposPropios.performClick();
			}else{
				cargarGrupos();
			}
		}else{
			cargarGrupos();
		}
		
		listaGrupos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				Grupo grupo = adapGrupos.getItem(pos);

				if (grupo.isUnido()) {
					// The creator flag comes from comparing the group's creator id with the stored
					// user id.
					if (grupo.isAutorizado()) {
						// LEER
						abrirGrupo(grupo.getId(), grupo.getIdCreador() == Preferencias.getId(ListaGrupos.this), grupo.getTipo());
					} else {
						// ESPERANDO AUTORIZACION
						dialogoEsperandoAutorizacion();
					}
				} else {
					// UNIRSE
					dialogoUnirseGrupo(grupo.getTipo(), grupo.getId(), grupo.getNombre());
				}

			}
		});
		
		
		AdView adView;
		adView = (AdView) findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);

		// An ad request with no targeting is loaded into the banner at the bottom right.
		AdRequest request = new AdRequest();

		adView.loadAd(request);

	}

	/**
	 * Builds the create-group dialog and stores it in the shared alertDialog field, which
	 * dialogoBusqueda also overwrites. The cancel, close and accept handlers act on whichever
	 * dialog was built last.
	 */
	private void dialogoCrearGrupo() {
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.dialogogrupo, (ViewGroup) findViewById(R.id.layout1));
		
		
		Button botonCancelar=(Button)layout.findViewById(R.id.botonCancelar);
		botonCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		
		Button botonAceptar=(Button)layout.findViewById(R.id.botonAceptar);
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String nombre = ((EditText)layout.findViewById(R.id.editNombre)).getText().toString();
				
				// Names of three characters or fewer are rejected without a server call: "abc"
				// shows the too-short toast, "abcd" goes on to the existence check.
				if(nombre.length()>3){
					
					// A non-cancelable progress dialog stays up while the name check runs off the
					// UI thread.
					final ProgressDialog pDialog=ProgressDialog.show(ListaGrupos.this, null, getString(R.string.validando_formulario), true,false);

					
					new Thread(new Runnable() {
						public void run() {
							
							final boolean existe = GestorServidor.existeGrupo(nombre);
							
							if(!existe){
								runOnUiThread(new Runnable() {
									public void run() {
										
										// Description and type are read inside runOnUiThread,
										// because the dialog's views belong to the UI thread.
										final String descripcion = ((EditText)layout.findViewById(R.id.editDescip)).getText().toString();
										// The 0-based spinner position plus one gives type codes
										// starting at 1, the codes dialogoUnirseGrupo switches on.
										final int tipo=((Spinner)layout.findViewById(R.id.spinnerTipo)).getSelectedItemPosition()+1;
										pDialog.dismiss();
										// crearGrupo shows its own progress dialog and runs its
										// own thread, so this one is dismissed first.
										crearGrupo(nombre,descripcion,tipo);
										alertDialog.dismiss();
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										pDialog.dismiss();
										Toast.makeText(ListaGrupos.this,getString(R.string.grupo_ya_existe), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}else{
					Toast.makeText(ListaGrupos.this,getString(R.string.nombre_grupo_muy_corto), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView imCerrar=(ImageView)layout.findViewById(R.id.imCerrar);
		imCerrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.cancel();				
			}
		});
		
		ImageView imCrear=(ImageView)layout.findViewById(R.id.imCrear);
		imCrear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Button)layout.findViewById(R.id.botonAceptar)).performClick();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(ListaGrupos.this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();
		 
	}
	
	private boolean abrirBaseDatos(){
		// Opens the helper for database "DBTablon" at version 1 and returns whether a database was
		// obtained.
		BaseDatosLocal usdbh =new BaseDatosLocal(this, "DBTablon", null, 1);
		baseDatos = usdbh.getWritableDatabase(); 
		return (baseDatos!=null);
	}
	
	private void agregarGrupoBaseDatos(int id, boolean autorizado, String nombre, int tipo){
		if(abrirBaseDatos()){
			// Values are bound as parameters, with autorizado stored as 1 or 0.
			baseDatos.execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,?,?,?)", new Object[]{id, (autorizado?1:0), nombre, tipo});
			// INSERT OR IGNORE keeps any existing anunciosgrupos row for the group; a new row
			// starts with ultimoanuncio 0 and abierto 1.
			baseDatos.execSQL("INSERT OR IGNORE INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES (" + id + ",0,1)");
			baseDatos.close();
		}
	}
	
	private void crearGrupo(final String nombre,final String descripcion, final int tipo) {
		
		final ProgressDialog pDialog=ProgressDialog.show(ListaGrupos.this, null, getString(R.string.creando_grupo), true,false);
		new Thread(new Runnable() {
			public void run() {
				
				// The server returns the new group's id, and any value of zero or below is treated
				// as failure.
				final int id = GestorServidor.crearGrupo(Preferencias.getId(ListaGrupos.this),nombre, descripcion, tipo);
				
				if(id>0){
					// The creator's group is stored as authorized, before control switches back to
					// the UI thread.
					agregarGrupoBaseDatos(id, true, nombre, tipo);
				}
				
				runOnUiThread(new Runnable() {
					public void run() {

						pDialog.dismiss();
						if (id>0) {
							Toast.makeText(ListaGrupos.this, getString(R.string.grupo_creado), Toast.LENGTH_SHORT).show();
							Intent i = new Intent(ListaGrupos.this, AnunciosGrupo.class);
							i.putExtra("idGrupo", id);
							// The new group is opened as its creator with the chosen type, the
							// same extras abrirGrupo sends.
							i.putExtra("creador", true);
							i.putExtra("tipo", tipo);
							startActivity(i);
							finish();
						}else{
							Toast.makeText(ListaGrupos.this, getString(R.string.error_crear_grupo), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();

	}

	private void abrirGrupo(int idGrupo,boolean creador, int tipo){
		// The extras idGrupo, creador and tipo are what the announcements screen receives for the
		// chosen group.
		Intent i = new Intent(this, AnunciosGrupo.class);
		i.putExtra("idGrupo", idGrupo);
		i.putExtra("creador", creador);
		i.putExtra("tipo", tipo);
		startActivity(i);
		finish();
	}
	
	private void dialogoEsperandoAutorizacion() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mensaje_esperando_autorizacion));
		builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void dialogoUnirseGrupo(final int tipo, final int idGrupo,final  String nombre) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Types 1, 2 and 3 each get their own prompt; any other type shows the yes/no buttons with
		// no message.
		switch (tipo) {
		case 1:
			builder.setMessage(getString(R.string.unirse_grupo_publico));
			break;
		case 2:
			builder.setMessage(getString(R.string.unirse_grupo_privado));
			break;
		case 3:
			builder.setMessage(getString(R.string.unirse_canal));
			break;
		}
		builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Only type 2 joins unauthorized; types 1 and 3 are joined as authorized straight
				// away.
				unirseGrupo(idGrupo, tipo!=2,nombre, tipo);
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}
	
	private void unirseGrupo(final int idGrupo,final boolean autorizado,final  String nombre, final int tipo){
		
		// The toast appears at once, before the request leaves on the worker thread.
		Toast.makeText(ListaGrupos.this,getString(R.string.enviando_solicitud), Toast.LENGTH_SHORT).show();
		
		new Thread(new Runnable() {
			public void run() {

				GestorServidor.unirseaGrupo(Preferencias.getId(ListaGrupos.this), idGrupo, autorizado);
				// The local row gets the same autorizado flag sent to the server, so a type 2 join
				// is stored as pending.
				agregarGrupoBaseDatos(idGrupo, autorizado, nombre, tipo);		
				
				runOnUiThread(new Runnable() {
					public void run() {
						if(autorizado){
							Toast.makeText(ListaGrupos.this,getString(R.string.unido_al_grupo), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ListaGrupos.this,getString(R.string.solicitud_enviada), Toast.LENGTH_SHORT).show();
						}
						
						// The list reloads from page one so the joined group's new state is shown.
						restaurarLista();
						cargarGrupos();
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		 // Back always goes to the main menu and closes this screen.
		 startActivity(new Intent(this,MenuPrincipal.class));
		 finish();
	}
	
	private void dialogoBusqueda() {
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.dialogobusqueda, (ViewGroup) findViewById(R.id.layout1));
		
		// The previous search text is prefilled so it can be edited.
		if(busqueda!=null){
			((EditText)layout.findViewById(R.id.editBusqueda)).setText(busqueda);
		}
		
		Button botonCancelar=(Button)layout.findViewById(R.id.botonCancelar);
		botonCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		
		Button botonAceptar=(Button)layout.findViewById(R.id.botonAceptar);
		botonAceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// An empty entry is still non-null, so it also selects search mode.
				busqueda = ((EditText)layout.findViewById(R.id.editBusqueda)).getText().toString();
				alertDialog.dismiss();
				restaurarLista();
				findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textoTitulo)).setText("\'" + busqueda + "\'");
				cargarGrupos();
			}
		});
		
		ImageView imCerrar=(ImageView)layout.findViewById(R.id.imCerrar);
		imCerrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.cancel();				
			}
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(ListaGrupos.this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * Resets paging for a fresh first page. loading=true blocks scroll loads until that page
	 * arrives. The adapter is cleared in place but stays non-null.
	 */
	private void restaurarLista() {
		pagina = 1;
		ultimo = false;
		loading = true;
		
		if(adapGrupos!=null){
			adapGrupos.clear();
		}
		
	}
	
	private void cargarGrupos(){
		
		findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
		
		// Each load takes a new turn number here, on the UI thread, which is captured in miTurno
		// and compared on the UI thread.
		turno++;	
		final int miTurno = turno;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				ArrayList<Grupo> grupAux = new ArrayList<Grupo>();
				
				// Search takes precedence over own groups, and with neither set all groups are
				// read; each uses the page size from preferences.
				if(busqueda==null && !propios){
					grupAux = GestorServidor.leerGrupos(pagina,Preferencias.getElementosPorPagina(ListaGrupos.this));
				}else{
					if(busqueda!=null){
						grupAux = GestorServidor.buscarGrupos(busqueda, pagina,Preferencias.getElementosPorPagina(ListaGrupos.this));
					}else{
						if(propios){
							grupAux = GestorServidor.leerGruposUsuario(Preferencias.getId(ListaGrupos.this), pagina,Preferencias.getElementosPorPagina(ListaGrupos.this));
						}
					}
				}
				
				final ArrayList<Grupo> grupos = grupAux;
				
				ArrayList<Integer> gAutPendAux=null;
				// Pending-authorization ids are fetched only while no adapter exists, so only
				// before the first page is shown. Later loads pass null and mostrarGrupos reuses
				// the adapter's stored list.
				if(adapGrupos == null){
					gAutPendAux = GestorServidor.getGruposConUsuariosSinAutorizar(Preferencias.getId(ListaGrupos.this));
				}
				final ArrayList<Integer> gAutPendiente = gAutPendAux;
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Stale results are dropped. If a search starts while page 3 of all groups
						// is still loading, turno has moved past that load's miTurno, so its page
						// is discarded.
						if(miTurno == turno){
							mostrarGrupos(grupos,gAutPendiente);
						}
					}
				});
			}
		}).start();
		
	}
	
	private void mostrarGrupos(ArrayList<Grupo> grupos,ArrayList<Integer> grupAutPendiente) {

		if (grupos.size() > 0) {
			if(adapGrupos == null){
				adapGrupos = new AdaptadorGrupos(this, grupos, grupAutPendiente);
			}else{
				// The new page is appended to the adapter's own list, and a new adapter is built
				// over it with the pending list carried over.
				ArrayList<Grupo> gruposAux = adapGrupos.getGrupos();
				gruposAux.addAll(grupos);
				adapGrupos = new AdaptadorGrupos(this, gruposAux,adapGrupos.getgAutPend());
			}
			// The first visible position is saved and restored around setAdapter, so the grid does
			// not jump back to the top after each page.
			int currentPosition =  ((GridView) findViewById(R.id.listaGrupos)).getFirstVisiblePosition();
			((GridView) findViewById(R.id.listaGrupos)).setAdapter(adapGrupos);
			((GridView) findViewById(R.id.listaGrupos)).setSelection(currentPosition);
			loading=false;
		} else {
			// An empty page marks the end of the list; loading is left unchanged.
			ultimo=true;
		}
		
		// The loading indicator is hidden whether or not the page had items.
		findViewById(R.id.layCargLista).setVisibility(View.GONE);
	}
}
