/*
 * Shows the main ad board as a grid that loads ads from the server one page at a time as the user
 * scrolls. The ads can be filtered by category, subcategory, free text, city and province. Each
 * download runs on its own thread and ends in cargarMensajes, which turns the JSON into Mensaje
 * objects, marks favourites from the local SQLite database and installs the adapter on the UI
 * thread. The fields busqueda, categ, subCateg, ciudad, provincia and pagina hold the current
 * filter and page, and actualizarPagina reads them to pick the server call for the next page. The
 * flags loading, ultimo and reset are shared between the UI and worker threads: they keep page
 * loads to one at a time, stop paging after an empty page, and decide whether the grid returns to
 * the top. The buttons and options menu open other screens, the search and page-size dialogs, and
 * a logout that empties several local tables.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorMensajes;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.DialogoResultado;
import com.welvovel.tablon.anuncios.utils.Mensaje;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuPrincipal extends Activity {
	/**
	 * Both the page-size dialog and the search dialog store themselves here, so each button
	 * listener dismisses whichever dialog the field holds when it is clicked.
	 */
	private AlertDialog alertDialog;
	private SQLiteDatabase baseDatos;
	private AdaptadorMensajes adapMens = null;
	/**
	 * A null busqueda means no text search, and actualizarPagina relies on that to choose the
	 * unfiltered or category-only path; ciudad and provincia use "" for no filter.
	 */
	private String busqueda = null, ciudad = "", provincia = "";
	/**
	 * A value of 0 in categ or subCateg means no category filter; pagina is 1-based and is sent as
	 * the page number on every download.
	 */
	private int categ = 0, subCateg = 0, pagina = 1;
	/**
	 * loading starts true, so the scroll listener cannot ask for page 2 before page 1 arrives.
	 * ultimo becomes true once a page comes back empty, which ends paging. reset makes the next
	 * adapter appear scrolled to the top.
	 */
	private boolean loading = true, ultimo = false, reset = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.principal);
		
		// The grid stays hidden until cargarMensajes makes it visible with the first page.
		findViewById(R.id.listaMensajes).setVisibility(View.GONE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		Bundle extras = getIntent().getExtras();

		// Extras mean the screen was opened to run a given filtered search; without them it shows
		// the dialog the first time and the unfiltered list.
		if (extras != null) {
			busqueda = extras.getString("busqueda");
			categ = extras.getInt("categoria");
			subCateg = extras.getInt("subCateg");
			ciudad = extras.getString("ciudad");
			provincia = extras.getString("provincia");
			ArrayList<Categoria> categs = new ArrayList<Categoria>();
			categs.add(new Categoria(0, getString(R.string.todas)));
			// The leading entries with id 0 ("todas" and a blank) let the title lookup below
			// resolve categ or subCateg 0 to a name.
			categs.addAll(getCategorias());

			ArrayList<Categoria> subCategs = new ArrayList<Categoria>();
			subCategs.add(new Categoria(0, getString(R.string.espacio)));
			subCategs.addAll(getSubCategorias());

			ArrayAdapter<Categoria> adapter = new ArrayAdapter<Categoria>(this,
					android.R.layout.simple_spinner_item, categs);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			ArrayAdapter<Categoria> adapter2 = new ArrayAdapter<Categoria>(this,
					android.R.layout.simple_spinner_item, subCategs);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			((TextView) findViewById(R.id.textoTitulo)).setText(adapter.getItem(adapter.getPosition(new Categoria(categ, ""))).getNombre());

			// Worked example: category "Motor", subcategory "Coches" and search "bici" give the
			// title "Motor / Coches: bici"; a subCateg of 0 skips the " / " part.
			if (subCateg != 0)
				((TextView) findViewById(R.id.textoTitulo)).append(" / " + adapter2.getItem(adapter2.getPosition(new Categoria(subCateg, ""))));

			if (busqueda.length() > 0)
				((TextView) findViewById(R.id.textoTitulo)).append(": "	+ busqueda);

			findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
			findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
			// Set before the thread starts so onScroll cannot trigger a second page load while
			// this one is running.
			loading = true;
			new Thread(new Runnable() {
				public void run() {
					cargarMensajes(GestorServidor.descargarFiltroBusqueda(categ, subCateg,	busqueda, ciudad, provincia, pagina,	Preferencias.getElementosPorPagina(MenuPrincipal.this), true));
				}
			}).start();

		} else {
			abrirDialogoInicio();
			listarMensajes();
		}
		((Button) findViewById(R.id.botonMp))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MenuPrincipal.this,
								BuzonMensPriv.class);
						startActivity(intent);
						finish();
					}
				});

		((Button) findViewById(R.id.botonBuscar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						DialogoBusquedayfiltro();
					}
				});

		((Button) findViewById(R.id.botonFavoritos))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(MenuPrincipal.this,Favoritos.class));
						finish();
					}
				});

		((Button) findViewById(R.id.botonAltaMensaje))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(MenuPrincipal.this,AltaMensaje.class));
						finish();
					}
				});

		((Button) findViewById(R.id.botonCanal)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MenuPrincipal.this, ListaGrupos.class));
				finish();
			}
		});

		((Button) findViewById(R.id.botonActualizar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// resetLista also sets page 1; listarMensajes then clears every filter, so
						// this shows the unfiltered list from the top.
						setPagina(1);
						findViewById(R.id.listaMensajes).setVisibility(View.GONE);
						resetLista();
						listarMensajes();
						((Button) findViewById(R.id.botonRestaurar))
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.textoTitulo))
								.setText(getString(R.string.tituloPorDefectoLista));
					}
				});

		((Button) findViewById(R.id.botonRestaurar))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						((AdapterView) findViewById(R.id.listaMensajes)).setVisibility(View.GONE);
						// Same as the refresh button: resetLista brings pagina back to 1, and
						// listarMensajes drops the filter before fetching.
						resetLista();
						listarMensajes();
						v.setVisibility(View.GONE);
						((TextView) findViewById(R.id.textoTitulo)).setText(getString(R.string.tituloPorDefectoLista));

					}
				});

		((Button) findViewById(R.id.botonOpciones))
				.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						try {
							Intent intent = new Intent(MenuPrincipal.this,	Configuracion.class);
							startActivity(intent);
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

		try {
			// A database of its own: the list's thread, started above, reopens and closes baseDatos.
			SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
			if (baseDatos != null) {
				// If at least one row matches, the private-message button gets its alternate
				// background; the cursor is closed before the second query.
				Cursor cur = baseDatos.rawQuery("SELECT id FROM mensajes WHERE leido<10 LIMIT 0,1", null);
				if (cur.moveToFirst()) {
					((Button) findViewById(R.id.botonMp)).setBackgroundResource(R.drawable.btmpnuevo);
				}
				cur.close();
				// Any group row with abierto=0 switches the channel button to its alternate
				// background.
				cur = baseDatos.rawQuery("SELECT idgrupo FROM anunciosgrupos WHERE abierto=0", null);
				if (cur.moveToFirst()) {
					((Button) findViewById(R.id.botonCanal)).setBackgroundResource(R.drawable.btcanalpin);
				}
				cur.close();
				baseDatos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		((GridView) findViewById(R.id.listaMensajes)).setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
				// Load the next page when the end of the list becomes visible
				boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
				// Worked example: 10 visible items starting at position 10 with 20 in total gives
				// 10+10 == 20, so page pagina+1 is requested. Setting loading first blocks any
				// further scroll callbacks until cargarMensajes clears it on the UI thread.
				if (!loading && loadMore && !ultimo) {
					loading = true;
					pagina++;
					if (adapMens != null)	Log.i("log_tag","cantidad elementos: "+ adapMens.getCount());
					actualizarPagina();
				}
			}
		});

		
		// Requests a banner ad with a default AdRequest, placed at the bottom right of the ad
		// view.
		AdView adView = (AdView)this.findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
        adView.setHorizontalGravity(Gravity.RIGHT);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}
	
	/**
	 * Fetches page pagina with the current filter. There is no text and no category:
	 * listarMensajes. There is a category only: descargarMensajesFiltrados on a worker thread.
	 * There is text: buscarMensaje, which also picks between a text-only or a category-and-text
	 * search.
	 */
	private void actualizarPagina() {
		findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
		if (busqueda == null) {
			if (categ == 0 && subCateg == 0) {
				listarMensajes();
			} else {
				new Thread(new Runnable() {
					public void run() {
						cargarMensajes(GestorServidor.descargarMensajesFiltrados(categ, subCateg, pagina, Preferencias.getElementosPorPagina(MenuPrincipal.this)));
					}
				}).start();
			}
		} else {
			buscarMensaje(busqueda, ciudad, provincia);
		}
	}

	/**
	 * Only stores the page number; the next download reads it.
	 */
	public void setPagina(int pag) {
		pagina = pag;
	}

	/**
	 * Builds the page-size dialog and preselects the spinner entry whose text equals the stored
	 * count. If none matches, the spinner stays on its first item.
	 */
	private void configurarPaginado() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialogopagina,
				(ViewGroup) findViewById(R.id.layout1));

		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				MenuPrincipal.this, R.array.cantidades,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		((Spinner) layout.findViewById(R.id.spinnerCantidad)).setAdapter(adapter);

		String cant = String.valueOf(Preferencias.getElementosPorPagina(MenuPrincipal.this));
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			if (cant.equals(adapter.getItem(pos).toString())) {
				((Spinner) layout.findViewById(R.id.spinnerCantidad)).setSelection(pos);
				// Setting pos to the count ends the loop after the first match.
				pos = adapter.getCount();
			}
		}

		((Button) layout.findViewById(R.id.botonAceptar)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						int i = ((Spinner) layout.findViewById(R.id.spinnerCantidad)).getSelectedItemPosition();
						// Spinner entries are numeric strings, parsed back to int. The new size is
						// stored only and applies from the next download, since each download
						// reads it from Preferencias.
						i = Integer.valueOf(adapter.getItem(i).toString());
						Preferencias.setElementosPorPagina(MenuPrincipal.this, i);
						alertDialog.dismiss();
					}
				});

		((Button) layout.findViewById(R.id.botonCancelar)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						alertDialog.dismiss();
					}
				});

		// create alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from an activity started for a result closes this screen.
		finish();
	}

	/**
	 * Fetches page pagina of the unfiltered list. Before the fetch it clears every filter field on
	 * the UI thread, so later scroll pages take the unfiltered path in actualizarPagina, and a
	 * filter chosen while this page loads is kept.
	 */
	public void listarMensajes() {
		findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
		busqueda = null;
		categ = 0;
		subCateg = 0;
		ciudad = "";
		provincia = "";
		new Thread(new Runnable() {
			public void run() {

				final JSONArray datos = GestorServidor.leerMensajes(pagina,
						Preferencias.getElementosPorPagina(MenuPrincipal.this));
				cargarMensajes(datos);
			}
		}).start();
	}

	/**
	 * Does not touch the grid itself. Clearing adapMens makes the next cargarMensajes build a
	 * fresh adapter instead of appending, and reset makes it show from the top.
	 */
	public void resetLista() {
		reset = true;
		adapMens = null;
		pagina = 1;
		ultimo = false;
	}

	/**
	 * Opens the database into the shared baseDatos field; the logout handler uses it and then
	 * closes it.
	 */
	private boolean abrirBaseDatos() {
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this, "DBTablon",
				null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return (baseDatos != null);
	}

	/**
	 * Runs on a worker thread. It parses each JSON ad into a Mensaje and looks up category and
	 * subcategory names by id. It then loads favourite ids, appends the page to adapMens (or
	 * creates it after a reset), and finally switches to the UI thread to show the grid.
	 */
	private void cargarMensajes(final JSONArray datos) {
		final ArrayAdapter<Categoria> categs = new ArrayAdapter<Categoria>(
				this, android.R.layout.simple_spinner_item, getCategorias());

		final ArrayAdapter<Categoria> subCategs = new ArrayAdapter<Categoria>(
				this, android.R.layout.simple_spinner_item,
				getSubCategorias());
		// An ad with no subcategory comes with id 0, the blank entry of the search dialog.
		subCategs.add(new Categoria(0, getString(R.string.espacio)));
		// A null or empty page sets ultimo, so scrolling stops asking for more; the adapter is
		// left as it was and the UI block below still runs.
		if (datos != null && datos.length() > 0) {
			try {
				final Mensaje[] mens = new Mensaje[datos.length()];

				for (int i = 0; i < datos.length(); i++) {
					JSONObject json = datos.getJSONObject(i);
					// Each ad's category and subcategory ids go through agregarSiFalta before the
					// name lookup below, which finds an entry by an id-only probe Categoria and so
					// depends on Categoria matching by id.
					GestorServidor.agregarSiFalta(categs, json.getInt("categoria"));
					GestorServidor.agregarSiFalta(subCategs, json.getInt("subcategoria"));
					mens[i] = new Mensaje(json.getInt("id"), json
							.getInt("idusuario"),
							json.getInt("mostrardatos"), json
									.getString("precio"),
							json.getString("texto"),
							json.getString("fecha"),
							categs.getItem(
									categs.getPosition(new Categoria(json
											.getInt("categoria"), "")))
									.getNombre(),
							subCategs.getItem(
									subCategs.getPosition(new Categoria(json
											.getInt("subcategoria"), "")))
									.getNombre(),
							json.getString("idioma"), json
									.getString("nombreusuario"), json
									.getString("ciudad"), json
									.getString("provincia"));
				}
				// Stays null when there are no favourites or the database does not open; the
				// adapter receives it as is.
				int[] idFav = null;
				// A database of its own: this runs on a worker thread, and the UI thread reopens and closes baseDatos.
				SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
				if (baseDatos != null) {
					Cursor c = baseDatos.rawQuery("SELECT id FROM favoritos",
							null);
					if (c.moveToFirst()) {
						idFav = new int[c.getCount()];
						do {
							// getPosition runs from 0 to count-1 here, so each favourite id fills
							// its own slot in the array.
							idFav[c.getPosition()] = c.getInt(0);
						} while (c.moveToNext());
					}
					baseDatos.close();
					c.close();
				}
				// When a page follows an existing one, its ads are appended, and a new adapter is
				// built over the merged list with the latest favourites.
				if (adapMens == null) {
					adapMens = new AdaptadorMensajes(MenuPrincipal.this, mens,
							idFav);
				} else {
					adapMens.addAll(mens);
					adapMens = new AdaptadorMensajes(MenuPrincipal.this,
							adapMens.getMensajes(), idFav);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("error lectura mens", ex.toString());
			}
		} else {
			ultimo = true;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				((AdapterView) findViewById(R.id.listaMensajes)).setVisibility(View.VISIBLE);
				int currentPosition = 0;
				// On a later page the first visible position is saved before swapping the adapter
				// and restored after, so the grid does not jump to the top.
				if (!reset) {
					currentPosition = ((GridView) findViewById(R.id.listaMensajes)).getFirstVisiblePosition();
				} else {
					reset = false;
				}
				((AdapterView) findViewById(R.id.listaMensajes))
						.setAdapter(adapMens);
				((GridView) findViewById(R.id.listaMensajes))
						.setSelection(currentPosition);

				findViewById(R.id.layCargLista).setVisibility(View.GONE);
				// Cleared only here on the UI thread, which lets onScroll request the next page.
				loading = false;
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.configurar_paginado));
		// An id above 0 counts as logged in: the menu then offers user settings and logout (ids 1
		// and 2) instead of login (id 5).
		if (Preferencias.getId(MenuPrincipal.this) > 0) {
			menu.add(0, 1, 0, getString(R.string.config_de_usuario));
			menu.add(0, 2, 0, getString(R.string.cerrar_sesion));
		} else {
			menu.add(0, 5, 0, getString(R.string.login));
		}
		menu.add(0, 3, 0, getString(R.string.salir));
		menu.add(0, 4, 0, getString(R.string.ayuda));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			configurarPaginado();
			break;
		case 1:
			Intent intent = new Intent(MenuPrincipal.this, ConfiguracionUsuario.class);
			startActivity(intent);
			finish();

			break;
		case 2:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.cerrarsesiontit));
			build.setMessage(getString(R.string.cerrarsesionmens));
			// opcion si
			build.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Preferencias.cerrarSesion(MenuPrincipal.this);
							// Logout empties six local tables before returning to MainActivity;
							// categorias and subcategorias are kept.
							if (abrirBaseDatos()) {
								baseDatos.execSQL("DELETE FROM favoritos");
								baseDatos.execSQL("DELETE FROM datoscontacto");
								baseDatos.execSQL("DELETE FROM mensajes");
								baseDatos.execSQL("DELETE FROM busquedas");
								baseDatos.execSQL("DELETE FROM Grupos");
								baseDatos.execSQL("DELETE FROM anunciosgrupos");
								baseDatos.close();
							}
							dialog.dismiss();
							startActivity(new Intent(MenuPrincipal.this, MainActivity.class));
							finish();
						}
					});
			// opcion no
			build.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			build.create().show();
			break;
		case 3:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(getString(R.string.confirmacion_salir));
			// opcion si
			b.setPositiveButton(getString(R.string.si),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});
			// opcion no
			b.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			b.create().show();
			break;
		case 4:
			DialogoResultado dialogoResultado = new DialogoResultado(this);
			dialogoResultado
					.mostrarResultadoconhtml(getString(R.string.txhelp1));
			dialogoResultado.show();
			break;
		case 5:
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("login", true);
			startActivity(intent);
			finish();
		}
		return true;
	}

	private void buscarMensaje(final String busq, final String ciudad,
			final String provincia) {
		// Without a category the title is just the text. With a category, anything from the first
		// ":" is cut before ": " plus busqueda is appended, so "Motor: old" becomes "Motor: bici"
		// instead of growing on each page.
		if (categ == 0) {
			((TextView) findViewById(R.id.textoTitulo)).setText(busq);
		} else {
			String titulo = ((TextView) findViewById(R.id.textoTitulo))
					.getText().toString();
			int index = titulo.indexOf(":");
			if (index != -1) {
				((TextView) findViewById(R.id.textoTitulo)).setText(titulo
						.substring(0, index));
			}
			((TextView) findViewById(R.id.textoTitulo))
					.append(": " + busqueda);
		}

		findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				final JSONArray datos;
				// categ 0 means a text-only search; otherwise the category, subcategory and text
				// are sent together, using the fields rather than the parameters.
				if(categ==0){
					datos=GestorServidor.descargarMensajesBusqueda(busq, ciudad,
							provincia, pagina,
							Preferencias.getElementosPorPagina(MenuPrincipal.this));
					cargarMensajes(datos);
				
				}
				else{
					datos=GestorServidor.descargarFiltroBusqueda(categ, subCateg,	busqueda, ciudad, provincia, pagina,	Preferencias.getElementosPorPagina(MenuPrincipal.this), true);
					cargarMensajes(datos);
				}
				}
		}).start();
	}

	@Override
	public boolean onSearchRequested() {
		DialogoBusquedayfiltro();
		return true;
	}

	/**
	 * MainActivity.loged is static, so the search dialog opens on its own only on the first visit
	 * while that flag is still false.
	 */
	private void abrirDialogoInicio() {
		if (!MainActivity.loged) {
			DialogoBusquedayfiltro();
			MainActivity.loged = true;
		}
	}

	private void DialogoBusquedayfiltro() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialogoinicio,
				(ViewGroup) findViewById(R.id.layout1));

		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		categs.add(new Categoria(0, getString(R.string.todas)));
		categs.addAll(getCategorias());

		ArrayList<Categoria> subCategs = new ArrayList<Categoria>();
		subCategs.add(new Categoria(0, getString(R.string.espacio)));
		subCategs.addAll(getSubCategorias());

		ArrayAdapter<Categoria> adapter = new ArrayAdapter<Categoria>(this,
				android.R.layout.simple_spinner_item, categs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) layout.findViewById(R.id.spinnerCateg)).setAdapter(adapter);

		ArrayAdapter<Categoria> adapter2 = new ArrayAdapter<Categoria>(this,
				android.R.layout.simple_spinner_item, subCategs);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) layout.findViewById(R.id.spinnerSubcateg))
				.setAdapter(adapter2);

		final LinearLayout lbusquedaavanzada = (LinearLayout) layout
				.findViewById(R.id.lbusquedaavanzada);
		((LinearLayout) layout.findViewById(R.id.busquedaavanzada))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageView image = (ImageView) v.findViewById(R.id.Expandir);
						// Toggles the advanced-search block and switches the arrow icon to match.
						if (lbusquedaavanzada.getVisibility() == View.GONE) {
							image.setImageResource(R.drawable.ic_exp_arriba);
							lbusquedaavanzada.setVisibility(View.VISIBLE);
						} else {
							image.setImageResource(R.drawable.ic_exp_abajo);
							lbusquedaavanzada.setVisibility(View.GONE);
						}
					}
				});

		((ImageButton) layout.findViewById(R.id.damecinco))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tries the store app's market: scheme first; if no activity handles it,
						// the exception path opens the same page over http.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.example.tablon.anuncios"));
							startActivity(intent);
						} catch (Exception ex) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://market.android.com/details?id=com.example.tablon.anuncios"));
							startActivity(intent);
						}
					}
				});

		((Button) layout.findViewById(R.id.btn_recomendar))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						// The recipient fields are arrays holding one empty address, so the user
						// fills them in the chosen mail app.
						String[] aEmailList = { "" };
						String[] aEmailCCList = { "" };
						String[] aEmailBCCList = { "" };
						Uri myUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.tablon.anuncios&feature=search_result#?t=W251bGwsMSwyLDEsImVzLnByb3llY3RvLmludGVyZXMuZ2FzdG9zIl0.");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
						emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
						emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.txsubject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.txbody1)+
					      " <a href=\""+myUri+"\">"+getString(R.string.txbody2)+"</a>"));
						emailIntent.setType("text/html");
						startActivity(Intent.createChooser(emailIntent, ""));
					}
				});

		((ImageView) layout.findViewById(R.id.ImageViewCerrar))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

		((Button) layout.findViewById(R.id.botonCancelar))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

		((Button) layout.findViewById(R.id.botonAceptar))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// getText().toString() gives a string (possibly empty), so after this
						// dialog busqueda is not null and paging goes through buscarMensaje.
						busqueda = ((EditText) layout.findViewById(R.id.editBusqueda)).getText().toString();
						ciudad = ((EditText) layout.findViewById(R.id.editCiudad)).getText().toString();
						provincia = ((EditText) layout.findViewById(R.id.editProvincia)).getText().toString();

						alertDialog.dismiss();
						resetLista();
						findViewById(R.id.listaMensajes).setVisibility(View.GONE);
						
						findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
						findViewById(R.id.listaMensajes).setVisibility(View.GONE);
						
						Categoria ct = (Categoria) ((Spinner) layout.findViewById(R.id.spinnerCateg)).getSelectedItem();
						Categoria subCt = (Categoria) ((Spinner) layout.findViewById(R.id.spinnerSubcateg)).getSelectedItem();
						// Spinner entries are Categoria objects, and id 0 (the "todas" or blank
						// entry) means no filter.
						categ = ct.getId();
						subCateg = subCt.getId();
						((TextView) findViewById(R.id.textoTitulo)).setText(ct.getNombre());
						if (subCateg != 0) {
							((TextView) findViewById(R.id.textoTitulo)).append(" / " + subCt.getNombre());
						}
						findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
						findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
						// The toast shows right away on the UI thread; the search itself is saved
						// later, on the worker thread, once the results are known.
						if (((CheckBox) layout.findViewById(R.id.checkBoxNotificar))
								.isChecked())
							Toast.makeText(MenuPrincipal.this,
									getString(R.string.toast_busqueda_guardada),
									Toast.LENGTH_SHORT).show();
						new Thread(new Runnable() {
							public void run() {

								// Resets the list again on the worker thread, so adapMens is null
								// and pagina is 1 right before this download.
								resetLista();
								
								if (busqueda == null) {
									cargarMensajes(GestorServidor.descargarMensajesFiltrados(categ, subCateg,
											pagina, Preferencias.getElementosPorPagina(MenuPrincipal.this)));
								} else {
									
									final JSONArray datos = GestorServidor.descargarFiltroBusqueda(categ,
											subCateg, busqueda, ciudad, provincia, pagina,
											Preferencias.getElementosPorPagina(MenuPrincipal.this), true);
									
									// With the notify box ticked, the search is saved along with
									// the id of its first result as the last ad seen, or 0 when
									// there are no results or that id cannot be read.
									if (((CheckBox) layout.findViewById(R.id.checkBoxNotificar)).isChecked()) {
										if (datos != null && datos.length() > 0) {
											try {
												JSONObject json = datos.getJSONObject(0);
												guardarBusqueda(busqueda, categ,
														subCateg, ciudad, provincia,	json.getInt("id"));
											} catch (Exception ex) {
												guardarBusqueda(busqueda, categ,
														subCateg, ciudad, provincia, 0);
											}
										} else {
											guardarBusqueda(busqueda, categ,
													subCateg, ciudad, provincia, 0);
										}
									}
									
									// Titled before the list shows, so a scroll to its end retitles it once through buscarMensaje.
									((TextView) findViewById(R.id.textoTitulo))
									.post(new Runnable() {
										public void run() {
											((TextView) findViewById(R.id.textoTitulo))
													.append(": " + busqueda);
										}
									});
									cargarMensajes(datos);
								}
								
							}
						}).start();
						alertDialog.dismiss();
					}
				});

		// create alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * Inserts one row into busquedas. idUltimoAnuncio is 0 when the search returned nothing to
	 * record.
	 */
	private void guardarBusqueda(String busqueda, int categ, int subCateg,
			String ciudad, String provincia, int idUltimoAnuncio) {
		// A database of its own: this runs on a worker thread.
		SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
		if (baseDatos != null) {

			ContentValues reg = new ContentValues();
			reg.put("busqueda", busqueda);
			reg.put("categoria", categ);
			reg.put("subcategoria", subCateg);
			reg.put("ciudad", ciudad);
			reg.put("provincia", provincia);
			reg.put("ultimoAnuncio", idUltimoAnuncio);

			baseDatos.insert("busquedas", null, reg);
			baseDatos.close();
		}
	}

	/**
	 * SELECT * is read by position, so column 0 must be the id and column 1 the name. It returns
	 * an empty list when the table is empty or the database does not open. Both helpers use a
	 * database of their own, as cargarMensajes calls them on a worker thread.
	 */
	private ArrayList<Categoria> getCategorias() {
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
		if (baseDatos != null) {
			Cursor cur = baseDatos.rawQuery("SELECT * FROM categorias ORDER BY nombre",
					null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}

	private ArrayList<Categoria> getSubCategorias() {
		ArrayList<Categoria> categs = new ArrayList<Categoria>();
		SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
		if (baseDatos != null) {
			Cursor cur = baseDatos.rawQuery("SELECT * FROM subcategorias ORDER BY nombre",	null);
			if (cur.moveToFirst()) {
				do {
					categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
				} while (cur.moveToNext());
			}
			cur.close();
			baseDatos.close();
		}
		return categs;
	}

	/**
	 * Only retitles, replacing anything after the first ":" with the busqueda field, and shows the
	 * restore button; it starts no download.
	 */
	private void buscarMensajeSinFiltro(final String busq,
			final String ciudad, final String provincia) {
		String titulo = ((TextView) findViewById(R.id.textoTitulo)).getText()
				.toString();
		int index = titulo.indexOf(":");
		if (index != -1) {
			((TextView) findViewById(R.id.textoTitulo)).setText(titulo
					.substring(0, index));
		}

		((TextView) findViewById(R.id.textoTitulo)).append(": " + busqueda);

		findViewById(R.id.botonRestaurar).setVisibility(View.VISIBLE);
	}
}
