/*
 * Shows the announcements of one group, or of all the user's groups when idGrupo stays 0, in a
 * paged grid. It lets the creator edit, hand over or delete the group, and lets others leave it.
 * onCreate reads the extras, may redirect to login or join the group first, wires the buttons and
 * starts the first load. cargarAnuncios fetches a page on a worker thread and hands it to
 * mostrarAnuncios on the UI thread, which appends it, updates the local read state and rebuilds
 * the grid; the scroll listener asks for further pages through the loading, ultimo and pagina
 * fields. Local database steps open the shared baseDatos field through abrirBaseDatos and close it
 * before returning, while server calls run on worker threads that report back through
 * runOnUiThread.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorMensajes;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Mensaje;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.welvovel.tablon.anuncios.utils.Usuario;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class AnunciosGrupo extends Activity {

	/**
	 * Shared handle that every abrirBaseDatos call reassigns; each caller here closes it again
	 * before returning, so it is not kept open between steps.
	 */
	private SQLiteDatabase baseDatos;
	private AlertDialog alertDialog;
	/**
	 * idGrupo 0 means the grid shows announcements from all of the user's groups; pagina is the
	 * 1-based page the next cargarAnuncios requests; tipo is 1-based and picks entry tipo-1 of
	 * tipos_grupos.
	 */
	private int idGrupo = 0, pagina = 1, tipo = 1;
	private ArrayList<Mensaje> anuncios = null;
	/**
	 * loading starts true so the scroll listener cannot ask for page 2 before the first page is
	 * shown; ultimo turns true once a page comes back empty and stops further paging; listaCompra
	 * changes what the back button does.
	 */
	private boolean creador = false,listaCompra = false, loading = true, ultimo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.anunciosgrupo);
        
        Bundle extras = getIntent().getExtras();

        // Both entry flags take the same path: require a logged-in user, then join the group on
        // the server and locally if it has no row in the local grupos table yet.
        if(extras != null && extras.getBoolean("listaCompra")) {
            listaCompra = true;
            
            // A stored id of 0 means nobody is logged in, so the login screen opens with the same
            // flag plus login, this activity finishes, and the return skips the rest of setup.
            if(Preferencias.getId(AnunciosGrupo.this) == 0) {
            	Intent intent = new Intent(AnunciosGrupo.this, MainActivity.class);
            	intent.putExtra("listaCompra", true);
            	intent.putExtra("login", true);
            	
            	Toast.makeText(AnunciosGrupo.this, getString(R.string.usuario_no_logueado), Toast.LENGTH_SHORT).show();
				
    			startActivity(intent);
    			AnunciosGrupo.this.finish();
    			return;
            }
            
            // unirseAGrupo takes the id straight from the extras because the idGrupo field is only
            // set further down.
            if(!unidoaGrupo(extras.getInt("idGrupo"))) {
            	unirseAGrupo(extras.getInt("idGrupo"));
            }
        } else if(extras != null && extras.getBoolean("ControlGastos")) {
            listaCompra = true;
            
            if(Preferencias.getId(AnunciosGrupo.this) == 0) {
            	Intent intent = new Intent(AnunciosGrupo.this, MainActivity.class);
            	intent.putExtra("ControlGastos", true);
            	intent.putExtra("login", true);
            	
            	Toast.makeText(AnunciosGrupo.this, getString(R.string.usuario_no_logueado), Toast.LENGTH_SHORT).show();
				
    			startActivity(intent);
    			AnunciosGrupo.this.finish();
    			return;
            }
            
            if(!unidoaGrupo(extras.getInt("idGrupo"))) {
            	unirseAGrupo(extras.getInt("idGrupo"));
            }
        } else {
        	MainActivity.validarActivityUsuario(this);
        }
    	
    	Button botonHome = (Button) findViewById(R.id.botonHome);             
        botonHome.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(AnunciosGrupo.this, MenuPrincipal.class));
				AnunciosGrupo.this.finish();
			}
        });
        
        Button botonAgregar = (Button) findViewById(R.id.botonAgregarAnuncio);             
        botonAgregar.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Opening the editor finishes this screen, so the group id, type and creator flag
				// are passed along with it.
				Intent intent = new Intent(AnunciosGrupo.this, AltaMensaje.class);
				intent.putExtra("idGrupo", idGrupo);
				intent.putExtra("tipo", tipo);
				intent.putExtra("creador", creador);
				
				// Only the creator of a type 3 group gets the canal extra; other members of such a
				// group never see this button.
				if(tipo == 3 && creador) {
					intent.putExtra("canal", true);
				}
				
				startActivity(intent);
				AnunciosGrupo.this.finish();
			}
        });
        
        Button botonEliminar = (Button) findViewById(R.id.botonEliminar);      
        botonEliminar.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				dialogoEliminarGrupo();
			}
        });
        
        Button botonIntegrantes = (Button) findViewById(R.id.botonIntegrantes);             
        botonIntegrantes.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(AnunciosGrupo.this,UsuariosGrupo.class);
				intent.putExtra("idGrupo", idGrupo);
				intent.putExtra("creador", creador);
				intent.putExtra("tipo", tipo);
				startActivity(intent);
				AnunciosGrupo.this.finish();
			}
        });
        
        // Without extras there is no single group: the type label and the group buttons are hidden
        // and idGrupo stays 0.
        if(extras != null) {
	        idGrupo = extras.getInt("idGrupo");
	        TextView textoTitulo = (TextView) findViewById(R.id.textoTitulo);   
	        String nombreGrupo = getNombreGrupo(idGrupo);
	        textoTitulo.setText(nombreGrupo);
	        
	        String[] tiposGrupos = getResources().getStringArray(R.array.tipos_grupos);
			
	        // tipo is 1-based, so tipo 2 shows entry 1 of tipos_grupos.
	        tipo = extras.getInt("tipo");
	        ((TextView)findViewById(R.id.textoTipo)).setText(tiposGrupos[tipo-1]);
	         
	        creador = extras.getBoolean("creador");
			
			// In a type 3 group only the creator keeps the add button; others get a filler layout
			// in its place.
			if(tipo == 3 && !creador) {
				findViewById(R.id.botonAgregarAnuncio).setVisibility(View.GONE);
				findViewById(R.id.layoutRelleno).setVisibility(View.VISIBLE);
			}
			
	        // INVISIBLE rather than GONE keeps the button's space in the layout.
	        if(!creador) {
	        	findViewById(R.id.botonEdicion).setVisibility(View.INVISIBLE);
	        } else {
		        Button botonEdicion = (Button) findViewById(R.id.botonEdicion);             
		        botonEdicion.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v){
						dialogoEditarGrupo();
					}
		        });
	        }
        } else {
        	findViewById(R.id.textoTipo).setVisibility(View.GONE);
        	findViewById(R.id.layoutBotonesGrupo).setVisibility(View.INVISIBLE);
        }
        
        ((GridView)findViewById(R.id.listaAnuncios)).setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				
				// True when the last adapter item is on screen, e.g. first visible 10 plus 6
				// visible equals 16 items.
				boolean viendoUltimo = firstVisibleItem + visibleItemCount == totalItemCount;
				
				// loading is set before the request so repeated onScroll calls during the fetch
				// cannot advance pagina twice; mostrarAnuncios clears it when a non-empty page
				// arrives.
				if(!loading && viendoUltimo && !ultimo) {
					loading = true;
					
					pagina++;
					
					cargarAnuncios();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
        	
        });
        
        
        // Only the creator of a type 2 group checks for pending membership requests.
        if(creador && tipo == 2) {
        	consultarSolicitudes();
        }
        
        cargarAnuncios();
        
        AdView adView = (AdView)this.findViewById(R.id.adView);
		adView.setVerticalGravity(Gravity.BOTTOM);
		adView.setHorizontalGravity(Gravity.RIGHT);
		adView.loadAd(new AdRequest());
    }
    
    /**
     * Asks the server off the UI thread which of the current user's groups have unauthorized
     * members; if this group is one of them, the members button background is swapped on the UI
     * thread.
     */
    private void consultarSolicitudes() {
    	Thread hilo = new Thread(new Runnable() {
  		   public void run() {
  			  ArrayList<Integer> gAutPend = GestorServidor.getGruposConUsuariosSinAutorizar(Preferencias.getId(AnunciosGrupo.this));
  			   
  			for(int i=0; i<gAutPend.size(); i++) {
  				if(gAutPend.get(i) == idGrupo) {
  					// Setting i to the size ends the loop after the first match, so the background
  					// is changed at most once.
  					i = gAutPend.size();
  					
  					runOnUiThread(new Runnable() {
  	  			        public void run() {
  	  			        	((Button)findViewById(R.id.botonIntegrantes)).setBackgroundResource(R.drawable.botonintegrantenuevo);
  	  			        }
  	  			    });
  				}
  			}
  		  }
  		});
  		   
  		hilo.start();
    }
    
    /**
     * True only if the local grupos table already has a row for the id; also false when the
     * database cannot be opened.
     */
    private boolean unidoaGrupo(int idGrupo) {
    	boolean resp = false;
    	
    	if(abrirBaseDatos()) {
    		Cursor cur = baseDatos.rawQuery("SELECT id FROM grupos WHERE id="+idGrupo,null);
    		
    		if(cur.moveToFirst()) {
    			resp = true;
    		}
    		
    		cur.close();
    		baseDatos.close();
    	}
    	
    	return resp;
    }
    
    /**
     * Shows a progress dialog that cannot be cancelled, joins on the server, stores the group
     * locally with a fixed name and type 1, then on the UI thread closes the dialog and shows the
     * name read back from the local table.
     */
    private void unirseAGrupo(final int idGrupo) {
    	final ProgressDialog pDialog = ProgressDialog.show(AnunciosGrupo.this, getString(R.string.espere), getString(R.string.enviando_solicitud), true, false);
    	
    	Thread hilo = new Thread(new Runnable() {
  		   public void run() {
  			   GestorServidor.unirseaGrupo(Preferencias.getId(AnunciosGrupo.this), idGrupo, true);
  			   
  			   agregarGrupoBaseDatos(idGrupo, true, "Lista de la Compra", 1);
  			   
  			   runOnUiThread(new Runnable() {
  	  			   public void run() {
  	  				   pDialog.dismiss();
  	  				   
  	  				  ((TextView) findViewById(R.id.textoTitulo)).setText(getNombreGrupo(idGrupo));
  	  			   }
  			   });
  		  }
  		});
  		   
  		hilo.start();  		
    }
    
    private void agregarGrupoBaseDatos(int id, boolean autorizado, String nombre, int tipo) {
    	// A database of its own: the join's worker thread calls this while the UI thread reopens and closes baseDatos.
    	SQLiteDatabase baseDatos = new BaseDatosLocal(this, "DBTablon", null, 1).getWritableDatabase();
    	if(baseDatos != null) {
    		// The name goes in as a bound argument; the id, the flag as 1 or 0 and the type are
    		// concatenated as numbers.
    		String query = "INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES ("+id+","+(autorizado?1:0)+",?,"+tipo+")";
    		baseDatos.execSQL(query, new Object[] { nombre });
    		
    		// INSERT OR IGNORE keeps an existing anunciosgrupos row for the group; a new row
    		// starts with ultimoanuncio 0 and abierto 1.
    		baseDatos.execSQL("INSERT OR IGNORE INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES ("+id+",0,1)");
    		
    		baseDatos.close();
    	}
    }
    
    /**
     * Clears the paging state so the next cargarAnuncios starts at page 1 and mostrarAnuncios
     * replaces the list instead of appending to it. loading is left unchanged.
     */
    public void reiniciarLista() {
    	anuncios = null;
    	ultimo = false;
    	pagina = 1;
    }
    
	/**
	 * Builds and shows the edit dialog at once while a worker thread fetches the authorized
	 * members and the group data; the fields and the member spinner are filled, and the progress
	 * dialog closed, only when that fetch returns.
	 */
	private void dialogoEditarGrupo() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialogogrupo, (ViewGroup) findViewById(R.id.layout1));
			
		final Spinner spUsuarios = (Spinner) layout.findViewById(R.id.spinnerUsuarios);
		
		final ProgressDialog pDialog = ProgressDialog.show(AnunciosGrupo.this, getString(R.string.espere), getString(R.string.obteniendo_datos_grupo), true, false);
		
		Thread hilo = new Thread(new Runnable() {
	 		public void run() {
	 			final ArrayAdapter<Usuario> adap = new ArrayAdapter<Usuario>(AnunciosGrupo.this, android.R.layout.simple_spinner_item, GestorServidor.getUsuariosAutorizadosGrupo(idGrupo));
	 			adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 			
	 			final Grupo grupo = GestorServidor.leerGrupo(idGrupo);
	 			
	 			runOnUiThread(new Runnable() {
	 				public void run() {
	 					((EditText) layout.findViewById(R.id.editNombre)).setText(grupo.getNombre());
	 					((EditText) layout.findViewById(R.id.editDescip)).setText(grupo.getDescripcion());
	 					((Spinner) layout.findViewById(R.id.spinnerTipo)).setSelection(grupo.getTipo()-1);
	 					
	 					spUsuarios.setAdapter(adap);
	 					
	 					pDialog.dismiss();
	 				}
			      });
			  }
			});
			
		hilo.start();
		
		// Ticking the hand-over box reveals the member spinner; on accept, the selected member
		// becomes administrator instead of the current user.
		final CheckBox cbCeder = (CheckBox) layout.findViewById(R.id.cbCederGrupo);
		cbCeder.setVisibility(View.VISIBLE);
		
		
		cbCeder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					spUsuarios.setVisibility(View.VISIBLE);
				} else {
					spUsuarios.setVisibility(View.GONE);
				}
			}
		});
	
		((Button) layout.findViewById(R.id.botonCancelar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				alertDialog.cancel();
			}
		});
		
		((Button) layout.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nombre = ((EditText) layout.findViewById(R.id.editNombre)).getText().toString();
				String descripcion = ((EditText) layout.findViewById(R.id.editDescip)).getText().toString();
				// Spinner positions are 0-based and types 1-based, so position 1 saves type 2.
				int tipo = ((Spinner) layout.findViewById(R.id.spinnerTipo)).getSelectedItemPosition()+1;
				
				int idAdministrador = Preferencias.getId(AnunciosGrupo.this);
				
				if(cbCeder.isChecked()) {
					idAdministrador = ((Usuario)spUsuarios.getSelectedItem()).getId();
				}
				
				alertDialog.dismiss();
				
				modificarGrupo(nombre, descripcion, tipo, idAdministrador);
			}
		});
		
		((ImageView) layout.findViewById(R.id.imCerrar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				alertDialog.cancel();
			}
		});
		
		((ImageView) layout.findViewById(R.id.imCrear)).setOnClickListener(new View.OnClickListener() {
			// The second confirm icon just reruns the accept button's handler.
			public void onClick(View v) {
				((Button) layout.findViewById(R.id.botonAceptar)).performClick();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Stored in the field because the cancel, close and accept handlers above reach the dialog
		// through it at click time.
		alertDialog = builder.create();
		
		alertDialog.setView(layout, 0, 0, 0, 0);
		
		alertDialog.show();
	}
	
	/**
	 * Saves on the server and in the local grupos row on a worker thread. If another user became
	 * administrator, this user is sent to the group list; otherwise the type and title are
	 * refreshed and the grid reloads from page 1.
	 */
	private void modificarGrupo(final String nombre, final String descripcion, final int tipo, final int idAdministrador) {
		Toast.makeText(AnunciosGrupo.this, getString(R.string.guardando_cambios), Toast.LENGTH_SHORT).show();
		
		Thread hilo = new Thread(new Runnable() {
  		   public void run() {
  			  GestorServidor.modificarGrupo(idGrupo, idAdministrador, nombre, descripcion, tipo);
  			  
  			  actualizarNombreGrupo(nombre, tipo);
  			  
  			  runOnUiThread(new Runnable() {
 			   public void run() {
 				  Toast.makeText(AnunciosGrupo.this, getString(R.string.se_edito_el_grupo), Toast.LENGTH_SHORT).show();
 				  
 				  if(idAdministrador != Preferencias.getId(AnunciosGrupo.this)) {
 					  startActivity(new Intent(AnunciosGrupo.this, ListaGrupos.class));
 					  AnunciosGrupo.this.finish();
 				  } else {
 					  // The parameter shadows the field, so the field is reached through
 					  // AnunciosGrupo.this; later clicks then pass the new type.
 					  AnunciosGrupo.this.tipo = tipo;
 					  TextView textoTitulo = (TextView) findViewById(R.id.textoTitulo);   
 	  			      textoTitulo.setText(nombre);
 	  			      
 	  			      String[] tiposGrupos = getResources().getStringArray(R.array.tipos_grupos);
 	  			      ((TextView)findViewById(R.id.textoTipo)).setText(tiposGrupos[tipo-1]);
 	  			      
 	  			      reiniciarLista();
 	  				  cargarAnuncios();
 				  }
 			   }
  			  });
  		  }
  		});
  		   
  		hilo.start();  		
	}
	
	/**
	 * The name is a bound argument, and the type and idGrupo are concatenated; it runs on the
	 * modificarGrupo worker thread.
	 */
	private void actualizarNombreGrupo(String nombre, int tipo) {
		if(abrirBaseDatos()) {
			baseDatos.execSQL("UPDATE grupos SET nombre=?, tipo="+tipo+" WHERE id="+idGrupo, new Object[] { nombre });
			
			baseDatos.close();
		}
	}

    /**
     * Creators are asked to delete the group and everyone else to leave it; only the yes button
     * goes on to eliminarGrupo.
     */
    private void dialogoEliminarGrupo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AnunciosGrupo.this);
		
		String mensaje,titulo;
		
		if(creador) {
			mensaje = getString(R.string.mensaje_eliminar_grupo);
			titulo = getString(R.string.titulo_eliminar_grupo);
		} else {
			mensaje = getString(R.string.mensaje_salir_grupo);
			titulo = getString(R.string.titulo_salir_grupo);
		}
	        
	    builder.setTitle(titulo)
	    	.setMessage(mensaje);
		        
	    builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				eliminarGrupo();
			}
		        		
		});
		        	
	    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		        	
	    AlertDialog alert = builder.create();
	      
	    alert.show();
    }
    
    private void eliminarGrupo() {
    	// The dialog cannot be cancelled and stays up until the server call and the local cleanup
    	// have finished.
    	final ProgressDialog pDialog = ProgressDialog.show(AnunciosGrupo.this, getString(R.string.espere), getString(R.string.eliminando_grupo), true, false);
    	
    	Thread hilo = new Thread(new Runnable() {
  		   public void run() {
  			  // The creator deletes the group on the server. Anyone else only leaves it. Both
  			  // paths clear the local rows.
  			  if(creador) {
  				GestorServidor.eliminarGrupo(idGrupo);
  			  } else {
  				GestorServidor.eliminarGrupo(idGrupo, Preferencias.getId(AnunciosGrupo.this));
  			  }
  			  eliminarGrupoLocalmente();
  			   
  			  runOnUiThread(new Runnable() {
 			   public void run() {
 				  pDialog.dismiss();
 				  
 				  // Leaves the removed group's screen: to the group list, or back to the caller
 				  // when one of the entry flags opened it.
 				  onBackPressed();
 			   }
  			  });
  		  }
  		});
  		   
  		hilo.start();  		
	}
	
	/**
	 * Removes the group's rows from favoritos, grupos and anunciosgrupos.
	 */
	private void eliminarGrupoLocalmente() {
		if(abrirBaseDatos()) {
	    	baseDatos.execSQL("DELETE FROM favoritos WHERE idgrupo="+idGrupo);
	    	baseDatos.execSQL("DELETE FROM grupos WHERE id="+idGrupo);
	    	baseDatos.execSQL("DELETE FROM anunciosgrupos WHERE idgrupo="+idGrupo);
			baseDatos.close();
		}
	}
    
    /**
     * Returns an empty string when the group has no local row or the database cannot be opened.
     */
    private String getNombreGrupo(int idGrupo) {
    	String nombre = "";
    	
    	if(abrirBaseDatos()) {
    		Cursor cur = baseDatos.rawQuery("SELECT nombre FROM grupos WHERE id="+idGrupo,null);
    		
    		if(cur.moveToFirst()) {
    			nombre = cur.getString(0);
    		}
    		
    		cur.close();
    		baseDatos.close();
    	}
    	
    	return nombre;
    }

	public int getPagina() {
		return pagina;
	}

	public void setPagina(int pagina) {
		this.pagina = pagina;
	}
    
    /**
     * Runs on the UI thread. A non-empty page is appended, or becomes the list after a reset; an
     * empty page sets ultimo so paging stops, and loading stays true.
     */
    private void mostrarAnuncios(final ArrayList<Mensaje> nuevosAnuncios) {
		if(nuevosAnuncios.size() > 0) {
			if(anuncios == null) {
				anuncios = nuevosAnuncios;
			} else {
				anuncios.addAll(nuevosAnuncios);
			}
			
			// Stays null when there are no favorites or the database cannot be opened, and the
			// adapter receives it as it is.
			int idFav[] = null;
			
			if(abrirBaseDatos()) {
				if(idGrupo != 0) {
    	    		// Marks the group as opened and records the id of the list's first announcement,
    	    		// the newest one, on every page.
    	    		baseDatos.execSQL("UPDATE anunciosgrupos SET abierto=1"+", ultimoanuncio="+anuncios.get(0).getId()+" WHERE idgrupo="+idGrupo);
    	    	} else {
    	    		// With no single group, every row in anunciosgrupos is marked opened.
    	    		baseDatos.execSQL("UPDATE anunciosgrupos SET abierto=1");
    	    	}
				
				Cursor c = baseDatos.rawQuery("SELECT id FROM favoritos",null);
	
				if(c.moveToFirst()) {
					// Sized from the cursor count and filled by cursor position, so idFav[k] holds
					// the k-th favorite id.
					idFav = new int[c.getCount()];
	
					do {
						idFav[c.getPosition()] = c.getInt(0);
					} while(c.moveToNext());
				}
				
				baseDatos.close();
				c.close();
			}
			
			// setAdapter with the whole list would move the grid to the top, so the first visible
			// position is saved here and restored afterwards.
			final int currentPosition = ((GridView) findViewById(R.id.listaAnuncios)).getFirstVisiblePosition();
			
			AdaptadorMensajes adap = new AdaptadorMensajes(AnunciosGrupo.this, anuncios.toArray(new Mensaje[anuncios.size()]), idFav);
			
			((GridView) findViewById(R.id.listaAnuncios)).setAdapter(adap);
			((GridView) findViewById(R.id.listaAnuncios)).setSelection(currentPosition);
			
			loading = false;
		} else {
			ultimo = true;
		}
		
		findViewById(R.id.layCargLista).setVisibility(View.GONE);
	}

    /**
     * Shows the loading bar and builds category and subcategory adapters from the local tables. It
     * then fetches page pagina on a worker thread, from this group when idGrupo > 0 or from all of
     * the user's groups otherwise, with the page size from the preferences, and passes the result
     * to mostrarAnuncios.
     */
    public void cargarAnuncios() {
    	findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
    	
    	final ArrayAdapter<Categoria> categs = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, getCategorias());
    	final ArrayAdapter<Categoria> subCategs = new ArrayAdapter<Categoria>(this, android.R.layout.simple_spinner_item, getSubCategorias());
    	// An ad with no subcategory comes with id 0, the blank entry.
    	subCategs.add(new Categoria(0, getString(R.string.espacio)));
    	
    	Thread hilo = new Thread(new Runnable() {
  		   public void run() {
  			  ArrayList<Mensaje> anunAux = new ArrayList<Mensaje>();
  				
  			  if(idGrupo > 0) {
  				  anunAux = GestorServidor.getAnunciosGrupo(idGrupo, pagina,Preferencias.getElementosPorPagina(AnunciosGrupo.this), categs, subCategs);
  			  } else {
  				  anunAux = GestorServidor.getAnunciosGruposUsuario(Preferencias.getId(AnunciosGrupo.this), pagina, Preferencias.getElementosPorPagina(AnunciosGrupo.this), categs, subCategs);
  			  }
  			  
  			  // Copied into a final local so the UI-thread runnable can capture it.
  			  final ArrayList<Mensaje> anuncios = anunAux;
  			   
  			  runOnUiThread(new Runnable() {
 			        public void run() {
 			        	mostrarAnuncios(anuncios);
 			        }
 			    });
  		  }
  		});
    	
    	hilo.start();
	}
    
    /**
     * Each call makes a new helper and reopens the database into the shared field; the caller must
     * close it.
     */
    private boolean abrirBaseDatos() {
		BaseDatosLocal baseDatosHelper = new BaseDatosLocal(this,"DBTablon",null,1);
		
		baseDatos = baseDatosHelper.getWritableDatabase();
		
		return baseDatos != null;
	}
    
    /**
     * listaCompra is set by both entry flags, and then back behaves as usual; otherwise it opens
     * the group list and finishes.
     */
    @Override
    public void onBackPressed() {
    	if(!listaCompra) {
	    	startActivity(new Intent(AnunciosGrupo.this, ListaGrupos.class));
			
			AnunciosGrupo.this.finish();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Reads every category as column 0 id and column 1 name, sorted by name; the list is empty if
     * there are none or the database cannot be opened.
     */
    private ArrayList<Categoria> getCategorias() {
    	ArrayList<Categoria> categs = new ArrayList<Categoria>();
    	
    	if(abrirBaseDatos()) {
    		Cursor cur = baseDatos.rawQuery("SELECT * FROM categorias ORDER BY nombre",null);
    		
    		if(cur.moveToFirst()) {
    			do {
    				categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
    			} while(cur.moveToNext());
    		}
    		
    		cur.close();
    		baseDatos.close();
    	}
    	
    	return categs;
    }
    
    /**
     * Works as getCategorias does, on subcategorias; cargarAnuncios then appends a blank entry
     * with id 0.
     */
    private ArrayList<Categoria> getSubCategorias() {
    	ArrayList<Categoria> categs = new ArrayList<Categoria>();
    	
    	if(abrirBaseDatos()) {
    		Cursor cur = baseDatos.rawQuery("SELECT * FROM subcategorias ORDER BY nombre",null);
    		
    		if(cur.moveToFirst()) {
    			do {
    				categs.add(new Categoria(cur.getInt(0), cur.getString(1)));
    			} while(cur.moveToNext());
    		}
    		
    		cur.close();
    		baseDatos.close();
    	}
    	
    	return categs;
    }
}
