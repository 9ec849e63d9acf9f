/*
 * Startup and login screen that keeps the local SQLite copy in step with the server. On create, a
 * background thread checks for a connection and, if there is one, logs in again with the stored
 * user and hashed password. It then refreshes categories and, for a valid id, the user's contact
 * row and groups, before opening the main menu. Without a connection it opens Favoritos or a retry
 * dialog. The login button runs the same server login and group refresh on a second thread with
 * the typed credentials, then saves them and picks the next screen from the intent extras.
 * validarActivityUsuario lets other screens send the user back here with login=true.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;
import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Categoria;
import com.welvovel.tablon.anuncios.utils.Grupo;
import com.welvovel.tablon.anuncios.utils.Md5Encrip;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal de la aplicacion. Permite iniciar sesion ingresando usuario y contrasenia, y posee un
 * segundo boton que lleva a la pantalla de registro. Se encarga de llamar a los metodos de actualizacion de un
 * usuario: las categorias, su informacion de contacto y los grupos a los que pertenece.
 * */

public class MainActivity extends Activity {
    static boolean loged = false;

    /**
     * These three flags are read from the launching intent. listaCompra and ControlGastos choose
     * the screen opened after a manual login. login means another screen sent the user here to
     * sign in, which keeps this screen open when the stored login fails and makes Back go to the
     * main menu.
     */
    private boolean listaCompra = false;
    private boolean ControlGastos = false;
    private boolean login = false;


    /**
     * Metodo que inicia la interfaz, intenta iniciar sesion con el usuario guardado
     * y ofrece la opcion de iniciar sesion.
     * */
    @Override
   public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        loged=false;

        Bundle extras= getIntent().getExtras();
        // When the activity is started without extras, all three flags keep their false defaults.
        if (extras != null){
            listaCompra= extras.getBoolean("listaCompra");
            ControlGastos= extras.getBoolean("ControlGastos");
            login= extras.getBoolean("login");
        }

        Button botonLog= (Button) findViewById(R.id.botonLogin);
        botonLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        Button botonReg= (Button) findViewById(R.id.botonRegistrarse);
        botonReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(MainActivity.this, Registro.class);
                MainActivity.this.startActivity(intent);
                // This screen is finished so Registro replaces it; Registro's Back button starts a
                // fresh MainActivity.
                MainActivity.this.finish();
            }
        });
        // ------------------ inicio thread principal -----------------------
        Thread principal= new Thread(new Runnable() {
            public void run() {
                // -------------- inicio conexion
                if(GestorServidor.hayInternet(MainActivity.this)){
                    Preferencias.setOnline(MainActivity.this,true);
                    // A positive id means the stored credentials were accepted; zero or a negative
                    // value means no usable login.
                    final int id= GestorServidor.loginUsuario(Preferencias.getUser(getApplicationContext()),Preferencias.getPass(getApplicationContext()));
                    // Categories are refreshed even when the login fails, since this call takes no
                    // user id.
                    actualizarCategorias();
                    if (id>0){
                        descargarDatosUsuario(id);
                        getGruposUsuario(id);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the login fails and login is set, the screen hides layoutInicio
                            // and stays open. In every other online case it goes to MenuPrincipal,
                            // even with no valid login, and only a positive id also sends the
                            // BootListener broadcast.
                            if (id<=0 && login ){
                                MainActivity.this.findViewById(R.id.layoutInicio).setVisibility(View.GONE);
                            }else{
                                if (id>0){

                                    Intent iServicio = new Intent(MainActivity.this,
                                            BootListener.class);
                                    MainActivity.this.sendBroadcast(iServicio);
                                }
                                startActivity(new Intent(MainActivity.this, MenuPrincipal.class));
                                finish();
                            }
                        }
                    });
                }
                else{
                    // Offline, a non-empty stored user is enough to continue in offline mode on
                    // Favoritos; with no stored user the only choices are retry or close.
                    if(!Preferencias.getUser(MainActivity.this).equals("")){
                        Preferencias.setOnline(MainActivity.this,false);
                        startActivity(new Intent(MainActivity.this, Favoritos.class));
                        finish();
                    }else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder build= new AlertDialog.Builder(MainActivity.this);
                                build.setMessage(getString(R.string.mensaje_sin_conexion)+" "+getString(R.string.mens_sin_user_log));

                                build.setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry runs onCreate again with the same bundle, which
                                        // re-inflates the layout, re-reads the extras and starts a
                                        // new worker thread.
                                        onCreate(savedInstanceState);
                                    }
                                });
                                build.setNegativeButton(getString(R.string.cerrar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                AlertDialog cuadro= build.create();
                                cuadro.show();
                            }
                        });
                    }
                }
                // -------------- fin ejecucion
            }
        });
        principal.start();
        // -----------------fin thread principal -----------------------
    }


    /**
     * Rebuilds the grupos table from the server's two lists and keeps anunciosgrupos in step.
     * Authorized groups get an insert attempt, other groups lose their rows, and rows for groups
     * no longer listed are removed at the end. If both lists are empty, neither table is touched.
     */
    private void getGruposUsuario(int idUser){
        ArrayList<Grupo> grupos= GestorServidor.leerGruposUsuario(idUser,1,150);
        grupos.addAll(GestorServidor.leerGruposUsuarioNoAutorizado(idUser));
        if (grupos.size()>0){
            // A database of its own: the start's thread and the login's thread can both be here at once.
            SQLiteDatabase baseDatos= new BaseDatosLocal(this,"DBTablon",null,1).getWritableDatabase();
            if (baseDatos != null){
                // The table is wiped and rewritten on every sync, so it mirrors only the latest
                // server answer.
                baseDatos.execSQL("DELETE FROM grupos");
                for (int i=0; i<grupos.size(); i++){
                    // SQLite has no boolean type, so the authorized flag is stored as 1 or 0.
                    baseDatos.execSQL("INSERT INTO grupos (id,autorizado,nombre,tipo) VALUES (?,?,?,?);",
                            new Object[]{grupos.get(i).getId(), grupos.get(i).isAutorizado()? 1:0, grupos.get(i).getNombre(), grupos.get(i).getTipo()});
                    if (grupos.get(i).isAutorizado()){
                        int maxId=0;
                        // Only a launch with login=true seeds ultimoanuncio with the group's
                        // latest ad id. For example, group 7 whose last ad is 42 is inserted as
                        // (7,42,1) with the flag set and as (7,0,1) without it.
                        if(login){
                            maxId=grupos.get(i).getIdUltimoAnuncio();
                        }
                        baseDatos.execSQL("INSERT OR IGNORE INTO anunciosgrupos (idgrupo,ultimoanuncio,abierto) VALUES ("+grupos.get(i).getId()+","+maxId+",1)");
                    }else
                        baseDatos.execSQL("DELETE FROM anunciosgrupos WHERE idgrupo="+grupos.get(i).getId());
                }
                // This runs after the loop, so it compares against the fully rewritten grupos
                // table.
                baseDatos.execSQL("DELETE FROM anunciosgrupos WHERE idgrupo NOT IN (SELECT id FROM grupos)");
                baseDatos.close();
            }
        }
    }

    /**
     * Metodo que se encarga de comunicarse con el servidor para obtener un id de usuario si los datos
     * ingresados son correctos o un 0 si los datos de nombre de usuario y/o contrasenia son incorrectos.
     * Una vez obtenido el id de usuario, lo almacena junto con el nombre de usuario en las preferencias
     * de la aplicacion.
     * */
    private void login(){
        // The progress bar is shown on the UI thread before the worker starts and is hidden again
        // after every outcome.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Thread secundario= new Thread(new Runnable() {
            public void run() {
                final String user= ((EditText) findViewById(R.id.editUser)).getText().toString();
                // The typed password is hashed before it is sent, and this same hash is what gets
                // saved, so the startup login sends the stored value unchanged.
                final String pass=Md5Encrip.encriptaEnMD5(((EditText) findViewById(R.id.editPass)).getText().toString());
                final int id= GestorServidor.loginUsuario(user,pass);
                // This is the same user refresh as at startup, minus the category update.
                if (id>0){
                    descargarDatosUsuario(id);
                    getGruposUsuario(id);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (id>0){
                            // Credentials are saved only after the server has accepted them.
                            Preferencias.guardarDatos(MainActivity.this, user, pass, id);

                            //Se notifica a BootListener
                            Intent iServicio = new Intent(MainActivity.this,
                                    BootListener.class);
                            MainActivity.this.sendBroadcast(iServicio);


                            // listaCompra is tested first, so if both flags are set the
                            // shopping-list group wins. Each branch opens AnunciosGrupo with a
                            // fixed group id and its own flag.
                            if (listaCompra){
                                Intent intent= new Intent (MainActivity.this, AnunciosGrupo.class);
                                intent.putExtra("idGrupo", 1);
                                intent.putExtra("tipo", 1);
                                intent.putExtra("creador",false);
                                intent.putExtra("listaCompra", true);
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }else if (ControlGastos){
                                Intent intent= new Intent (MainActivity.this, AnunciosGrupo.class);
                                intent.putExtra("idGrupo", 10);
                                intent.putExtra("tipo", 1);
                                intent.putExtra("creador",false);
                                intent.putExtra("ControlGastos", true);
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }else{
                                startActivity(new Intent(MainActivity.this, MenuPrincipal.class));
                                finish();
                            }
                        }else{
                            // An id of 0 means wrong user or password and -1 means a server error;
                            // any other non-positive id shows no message.
                            if (id==0){
                                Toast.makeText(MainActivity.this, getString(R.string.usuario_y_o_contras_incorr),Toast.LENGTH_SHORT).show();
                            }if (id==-1){
                                Toast.makeText(MainActivity.this, getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                            }
                        }
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                });
            }
        });
        secundario.start();
    }

    /**
     * Sends the highest local category and subcategory ids to the server and inserts whatever it
     * returns. For example, local maxima of 12 and 30 become obtenerCategorias(12) and
     * obtenerSubCategorias(30); on an empty database both are sent as 0.
     */
    private void actualizarCategorias(){
        int maxCat=0;
        int maxSubCat=0;
        // A database of its own: the start's thread and the login's thread can both be here at once.
        SQLiteDatabase baseDatos= new BaseDatosLocal(this,"DBTablon",null,1).getWritableDatabase();
        if (baseDatos != null){
            Cursor cur= baseDatos.rawQuery("SELECT MAX(c.id),MAX(sc.id) FROM categorias c, subcategorias sc",null);
            if (cur.moveToFirst()){
                maxCat= cur.getInt(0);
                maxSubCat= cur.getInt(1);
            }
            cur.close();
            Log.i("actualizacion", "consultando nuevas categorias. C:"+maxCat+" SC:"+maxSubCat);
            ArrayList<Categoria> categs= GestorServidor.obtenerCategorias(maxCat);
            ArrayList<Categoria>subCategs= GestorServidor.obtenerSubCategorias(maxSubCat);
            for (int i=0; i< categs.size(); i++){
                baseDatos.execSQL("INSERT INTO categorias (id,nombre) VALUES (?,?)", new Object[]{categs.get(i).getId(), categs.get(i).getNombre()});
            }
            for (int i=0; i< subCategs.size(); i++){
                baseDatos.execSQL("INSERT INTO subcategorias (id,nombre) VALUES (?,?)", new Object[]{subCategs.get(i).getId(), subCategs.get(i).getNombre()});
            }
            baseDatos.close();
        }
    }

    /**
     * Downloads contact data only when no local row exists for this id, so it runs once per user.
     * Registro inserts that row itself, so the download is skipped after a sign-up. If parsing
     * fails, nothing is stored and the next start tries again.
     */
    private void descargarDatosUsuario(int id){
        // A database of its own: the start's thread and the login's thread can both be here at once.
        SQLiteDatabase baseDatos= new BaseDatosLocal(this,"DBTablon",null,1).getWritableDatabase();
        if (baseDatos != null){

            // Callers pass only positive ids, so this guard never skips work for them.
            if (id != 0){
                Cursor cursor= baseDatos.rawQuery("SELECT idusuario FROM datoscontacto WHERE idusuario="+id,null);
                if (!cursor.moveToFirst()){
                    JSONArray datos= GestorServidor.descargarDatosUsuario(id);
                    if (datos!= null  &&  datos.length() > 0){
                        try {
                            // Only the first element of the server array is used.
                            JSONObject json= datos.getJSONObject(0);
                            ContentValues nuevoRegistro= new ContentValues();

                            nuevoRegistro.put("idusuario", json.getInt("idusuario"));
                            nuevoRegistro.put("nombre", json.getString("nombre"));
                            nuevoRegistro.put("direccion", json.getString("direccion"));
                            nuevoRegistro.put("email", json.getString("email"));
                            nuevoRegistro.put("telefono", json.getString("telefono"));
                            nuevoRegistro.put("nick", json.getString("nick"));
                            // A bloqueomp value of 0 turns private messages on; any other value
                            // turns them off.
                            Preferencias.setRecibirMp(this, json.getInt("bloqueomp")==0);
                            // insert returns the new row id, or -1 if the row could not be
                            // written.
                            long i= baseDatos.insert("datoscontacto", null, nuevoRegistro);
                            Log.i("datos almacenados", "id usuario: "+i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
            baseDatos.close();
        }
    }

    /**
     * Sobrescribe el metodo de la clase Activity. Si se llego a esta pantalla para iniciar sesion, al precionar
     * la tecla "atras" se vuelve al menu principal; de lo contrario se aplica el comportamiento por defecto.
     * */
    @Override
    public void onBackPressed() {
        if (login){
            startActivity(new Intent(this, MenuPrincipal.class));
            finish();
        }else
            super.onBackPressed();

    }

    /**
     * A stored id of 0 is treated as not logged in. The calling activity is finished and replaced
     * by this screen with login=true, so a failed stored login leaves the user here and Back leads
     * to MenuPrincipal.
     */
    public static void validarActivityUsuario(Activity ctx){
        if (Preferencias.getId(ctx)==0){
            Toast.makeText(ctx, ctx.getString(R.string.necesita_loguearse), Toast.LENGTH_LONG).show();
            Intent intent= new Intent(ctx,MainActivity.class);
            intent.putExtra("login", true);
            ctx.startActivity(intent);
            ctx.finish();
        }
    }
}
