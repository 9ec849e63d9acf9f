/*
 * Shows a group's members in a grid and opens a private message form for the one tapped. The
 * extras idGrupo, creador and tipo are passed on to FormularioMp and back to AnunciosGrupo, so
 * those screens return with the same group context. Members are loaded on a worker thread: a
 * creator gets all users and anyone else only authorized ones, plus the group's creator for the
 * adapter. The adapter is then set on the UI thread.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.AdaptadorUsuarios;
import com.welvovel.tablon.anuncios.utils.Usuario;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class UsuariosGrupo extends Activity {

    /**
     * These defaults apply when the activity is started without extras.
     */
    private int idGrupo =0;
    private boolean creador=false;
    private int tipo=1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usuariosgrupo);
        ((Button)findViewById(R.id.botonHome)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UsuariosGrupo.this,MenuPrincipal.class));
                finish();
            }
        });

        Bundle extras= getIntent().getExtras();
        if (extras != null){
            idGrupo= extras.getInt("idGrupo");
            creador= extras.getBoolean("creador");
            tipo= extras.getInt("tipo");
        }

        // Loading starts before the grid listener is attached; the adapter arrives later through
        // recargarLista, so the grid stays empty until then.
        cargarUsuarios();

        GridView grid=(GridView) findViewById(R.id.listaUsuarios);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent= new Intent(UsuariosGrupo.this,FormularioMp.class);
                // The adapter's getItem returns a Usuario, whose id becomes the message recipient.
                intent.putExtra("idDestinatario", ((AdaptadorUsuarios)parent.getAdapter()).getItem(position).getId());
                intent.putExtra("usuariosGrupo", true);
                intent.putExtra("idGrupo", idGrupo);
                intent.putExtra("creador",creador);
                intent.putExtra("tipo", tipo);
                UsuariosGrupo.this.startActivity(intent);
                UsuariosGrupo.this.finish();
            }
        });

        //----------------------inicio Publicidad
        AdView adView = (AdView)this.findViewById(R.id.adView);
        adView.setVerticalGravity(Gravity.BOTTOM);
        adView.setHorizontalGravity(Gravity.RIGHT);
        AdRequest adRequest= new AdRequest();
        adView.loadAd(adRequest);
        //----------------------fin Publicidad
    }

    public void cargarUsuarios(){
        findViewById(R.id.layCargLista).setVisibility(View.VISIBLE);
        Thread secundario= new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<Usuario>usuarios;
                // The creator flag from the extras decides whether unauthorized members are listed
                // too.
                if (creador){
                    usuarios= GestorServidor.getUsuariosGrupo(idGrupo);
                }else{
                    usuarios= GestorServidor.getUsuariosAutorizadosGrupo(idGrupo);
                }
               // The creator is fetched separately and handed to the adapter together with the
               // member list.
               final Usuario user= GestorServidor.getCreadorGrupo(idGrupo);
                final AdaptadorUsuarios adap= new AdaptadorUsuarios(UsuariosGrupo.this,usuarios,idGrupo,user);

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter must be attached on the UI thread, after which the loading
                        // layout is hidden.
                        recargarLista(adap);
                        findViewById(R.id.layCargLista).setVisibility(View.GONE);
                    }
                });
            }
        });
        secundario.start();
    }

    public void recargarLista(AdaptadorUsuarios adap){
        ((GridView) findViewById(R.id.listaUsuarios)).setAdapter(adap);
    }

    @Override
    public void onBackPressed() {
        // Back rebuilds AnunciosGrupo from the stored extras, because this screen finished the
        // previous one.
        Intent intent= new Intent(this,AnunciosGrupo.class);
        intent.putExtra("idGrupo", idGrupo);
        intent.putExtra("creador", creador);
        intent.putExtra("tipo",tipo);
        startActivity(intent);
        finish();
    }

    public boolean isCreador() {
        return creador;
    }

    public int getTipo() {
        return tipo;
    }
}
