/*
 * Settings screen: onCreate connects each row and button of the configuracion layout to a click
 * handler. A handler either opens another activity, fires an external intent, or shows a dialog
 * built from an inflated layout that reads and writes values through Preferencias. The per-page
 * count, check frequency and group notification dialogs all share the single alertDialog field.
 * Each of them assigns that field just before showing, so the dialog's own buttons can dismiss it.
 * The home button and back lead to MenuPrincipal only when Preferencias reports the app as online;
 * offline, the home button instead offers a reconnect dialog that restarts MainActivity.
 */
package com.welvovel.tablon.anuncios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.welvovel.tablon.anuncios.servidor.BootListener;
import com.welvovel.tablon.anuncios.utils.DialogoResultado;
import com.welvovel.tablon.anuncios.utils.Preferencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Configuracion extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion);
        LinearLayout btn_preferences1 = (LinearLayout) findViewById(R.id.btn_preferences1);
        LinearLayout btn_preferences2 = (LinearLayout) findViewById(R.id.btn_preferences2);
        LinearLayout btn_preferences3 = (LinearLayout) findViewById(R.id.btn_preferences3);
        LinearLayout btn_preferences4 = (LinearLayout) findViewById(R.id.btn_preferences4);
        LinearLayout btn_busqueda = (LinearLayout) findViewById(R.id.btn_pref_busquedas);
        LinearLayout btn_notif_grupos = (LinearLayout) findViewById(R.id.btn_pref_notif_grupos);

        // When the stored id is 0, the user settings row and the group notifications row are
        // hidden, so their handlers can only be reached with a nonzero id in Preferencias.
        if (Preferencias.getId(this) == 0) {
            btn_preferences1.setVisibility(View.GONE);
            btn_notif_grupos.setVisibility(View.GONE);
        }
        // Must be assigned before any listener runs, because every anonymous handler below uses
        // actividad as its Context.
        actividad = this;
        this.btn_damecinco = (ImageButton) findViewById(R.id.damecinco);
        btn_recomendar = (Button) findViewById(R.id.btn_recomendar);
        Button btnHome = (Button) findViewById(R.id.botonHome);

        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, the user stays on this screen and is offered the reconnect dialog
                // instead of reaching the main menu.
                if (Preferencias.getOnline(actividad)) {
                    startActivity(new Intent(actividad, MenuPrincipal.class));
                    finish();
                } else {
                    mostrarDialogoConexion();
                }
            }
        });

        this.btn_damecinco.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The market: scheme is tried first. If starting it throws, for example
                // ActivityNotFoundException when no store app handles that scheme, the same
                // listing is opened over http.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.welvovel.tablon.anuncios"));
                    actividad.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://market.android.com/details?id=com.welvovel.tablon.anuncios"));
                    actividad.startActivity(intent);
                }
            }
        });

        this.btn_recomendar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a share intent whose text is HTML: the txbody1 string, then a link to the
                // store page labelled with txbody2. Html.fromHtml turns this into styled text
                // before it becomes EXTRA_TEXT.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                String[] aEmailList = {""};
                String[] aEmailCCList = {""};
                String[] aEmailBCCList = {""};

                Uri myUri = Uri
                        .parse("https://play.google.com/store/apps/details?id=com.welvovel.tablon.anuncios&feature=search_result#?t=W251bGwsMSwyLDEsImVzLnByb3llY3RvLmludGVyZXMuZ2FzdG9zIl0.");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(Intent.EXTRA_CC, aEmailCCList);
                emailIntent.putExtra(Intent.EXTRA_BCC, aEmailBCCList);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, actividad.getString(R.string.txsubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(actividad.getString(R.string.txbody1) + " <a href=\"" + myUri + "\">"
                                + actividad.getString(R.string.txbody2) + "</a>"));

                emailIntent.setType("text/html");
                // createChooser lets the user pick the sending app each time, with an empty
                // chooser title.
                actividad.startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        btn_busqueda.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each navigation handler finishes this activity, so it is not left on the back
                // stack; ConfiguracionBusqueda starts it again explicitly on back.
                startActivity(new Intent(Configuracion.this, ConfiguracionBusqueda.class));
                finish();
            }
        });

        btn_preferences1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(actividad, ConfiguracionUsuario.class);
                startActivity(intent);
                finish();
            }
        });

        btn_preferences2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final ArrayAdapter<CharSequence> adapter;
                LayoutInflater inflater = (LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialogopagina,
                        (ViewGroup) findViewById(R.id.layout1));
                // Elementos por pagina
                adapter = ArrayAdapter.createFromResource(actividad, R.array.cantidades,
                        android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) layout.findViewById(R.id.spinnerCantidad)).setAdapter(adapter);
                // Preselects the stored per-page count by comparing its decimal text with each
                // entry of R.array.cantidades; for example, a stored 20 matches an entry whose
                // text is exactly 20. If no entry matches, the spinner keeps its default first
                // item.
                String cant = String.valueOf(Preferencias.getElementosPorPagina(actividad));
                for (int pos = 0; pos < adapter.getCount(); pos++) {

                    if (cant.equals(adapter.getItem(pos).toString())) {
                        ((Spinner) layout.findViewById(R.id.spinnerCantidad)).setSelection(pos);
                        pos = adapter.getCount(); // Para salir del bucle
                    }

                }

                ((Button) layout.findViewById(R.id.botonAceptar)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The selected entry's text is parsed back into an int. Every entry of
                        // R.array.cantidades therefore has to be a plain integer, or
                        // Integer.valueOf throws NumberFormatException inside this click handler.
                        int i = ((Spinner) layout.findViewById(R.id.spinnerCantidad)).getSelectedItemPosition();
                        i = Integer.valueOf(adapter.getItem(i).toString());
                        Preferencias.setElementosPorPagina(actividad, i);
                        alertDialog.dismiss();
                    }
                });

                ((Button) layout.findViewById(R.id.botonCancelar)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        alertDialog.dismiss();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
                // The new dialog replaces whatever alertDialog held. The button listeners above
                // read the field only when clicked, so they dismiss this instance.
                alertDialog = builder.create();
                alertDialog.setView(layout, 0, 0, 0, 0);
                alertDialog.show();
            }
        });

        btn_preferences3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) actividad.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialogoconfigmp,
                        (ViewGroup) findViewById(R.id.scrollView1));
                /* Selecciona la frecuencia guardada */
                SpinnerAdapter adap = ((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).getAdapter();
                // The stored frequency is in milliseconds. Entries containing the minutos string
                // are compared with milis / 60000; all others are compared with milis / 3600000,
                // as hours. For example, 1800000 ms gives 30 for a minutes entry and 0 for an
                // hours entry. Matching is by substring, so the first entry whose text contains
                // those digits anywhere is the one selected.
                long milis = Preferencias.getFrecuencia(actividad);
                for (int i = 0; i < adap.getCount(); i++) {
                    String frec = adap.getItem(i).toString();
                    if (frec.contains(getString(R.string.minutos))) {
                        int tiempo = (int) (milis / 60000);
                        if (frec.contains(String.valueOf(tiempo))) {
                            ((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).setSelection(i);
                            i = adap.getCount(); // Para salir del bucle
                        }
                    } else {
                        int tiempo = (int) (milis / 3600000);
                        if (frec.contains(String.valueOf(tiempo))) {
                            ((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).setSelection(i);
                            i = adap.getCount(); // Para salir del bucle
                        }
                    }
                }
                ((Button) layout.findViewById(R.id.botonGuardar)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Spaces are removed first. Then every run of non-digits is stripped and
                        // the remaining digits are scaled. An entry with the minutos text and the
                        // digits 30 is stored as 30 * 60000 = 1800000 ms. Any entry without that
                        // text is read as hours, so digits 2 give 2 * 3600000 = 7200000 ms.
                        String frec = ((Spinner) layout.findViewById(R.id.spinnerFrecuencia)).getSelectedItem()
                                .toString().replaceAll(" ", "");

                        // If the entry has no digits, Long.valueOf throws and the catch leaves the
                        // stored frequency as it was. The dialog still closes and the broadcast is
                        // still sent.
                        try {
                            if (frec.contains(getString(R.string.minutos))) {
                                frec = frec.replaceAll("\\D+", "");
                                Preferencias.setFrecuencia(actividad, Long.valueOf(frec) * 60000);
                            } else {
                                frec = frec.replaceAll("\\D+", "");
                                Preferencias.setFrecuencia(actividad, Long.valueOf(frec) * 3600000);
                            }

                        } catch (Exception e) {
                        }
                        alertDialog.dismiss();
                        // Avisamos al BootListener de la nueva frecuencia
                        Intent iServicio = new Intent(actividad, BootListener.class);
                        // The intent carries no extras, so the receiver has to read the new value
                        // from Preferencias itself.
                        sendBroadcast(iServicio);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
                alertDialog = builder.create();
                alertDialog.setView(layout, 0, 0, 0, 0);
                alertDialog.show();
            }
        });

        btn_preferences4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the txhelp1 string rendered as HTML inside a DialogoResultado.
                DialogoResultado dialogoResultado = new DialogoResultado(actividad);
                dialogoResultado.mostrarResultadoconhtml(actividad.getString(R.string.txhelp1));
                dialogoResultado.show();
            }
        });

        btn_notif_grupos.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogoConfigGrupos();
            }
        });

        // Publicidad
        AdView adView = (AdView) findViewById(R.id.adView);
        // The ad is anchored bottom-right and loaded with a default AdRequest that carries no
        // targeting.
        adView.setVerticalGravity(Gravity.BOTTOM);
        adView.setHorizontalGravity(Gravity.RIGHT);
        adView.loadAd(new AdRequest());
    }

    @Override
    public void onBackPressed() {
        // Online, back behaves like the home button. Offline, it falls back to the default
        // behaviour, which finishes this activity without showing the reconnect dialog.
        if (Preferencias.getOnline(actividad)) {
            startActivity(new Intent(actividad, MenuPrincipal.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /* Muestra un dialogo para volver a intentar la conexion */
    private void mostrarDialogoConexion() {

        // Retrying dismisses the dialog, starts MainActivity and finishes this screen, so the
        // connection attempt restarts from the app's start activity. The negative button only
        // closes the dialog and leaves the user here.
        AlertDialog.Builder build = new AlertDialog.Builder(actividad);
        build.setMessage(getString(R.string.mens_sin_conexion_fav));

        build.setPositiveButton(getString(R.string.reintentar), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(actividad, MainActivity.class));
                finish();
            }
        });

        build.setNegativeButton(getString(R.string.cerrar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        build.create().show();
    }

    /* Muestra un dialogo de configuracion de las notificaciones de grupos */
    private void dialogoConfigGrupos() {
        // The three checkboxes are preloaded from the stored group notification flags. Nothing is
        // written until the accept button runs, so cancel and the imCerrar image discard any
        // changes.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialogoprefgrupos,
                (ViewGroup) findViewById(R.id.layout1));

        ((CheckBox) layout.findViewById(R.id.cbNotifAceptado)).setChecked(Preferencias
                .getNotificarAceptadoGrupo(this));
        ((CheckBox) layout.findViewById(R.id.cbNotifAnuncios)).setChecked(Preferencias
                .getNotificarAnunciosGrupo(this));
        ((CheckBox) layout.findViewById(R.id.cbNotifCedido)).setChecked(Preferencias
                .getNotificarCedidoGrupo(this));

        // Botones
        ((Button) layout.findViewById(R.id.botonCancelar)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ((Button) layout.findViewById(R.id.botonAceptar)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Context ctx = Configuracion.this;
                // All three flags are saved together from the checkbox states at click time, then
                // the shared dialog is closed.
                Preferencias.setNotificarAceptadoGrupo(ctx,
                        ((CheckBox) layout.findViewById(R.id.cbNotifAceptado)).isChecked());
                Preferencias.setNotificarAnunciosGrupo(ctx,
                        ((CheckBox) layout.findViewById(R.id.cbNotifAnuncios)).isChecked());
                Preferencias.setNotificarCedidoGrupo(ctx,
                        ((CheckBox) layout.findViewById(R.id.cbNotifCedido)).isChecked());
                alertDialog.dismiss();
            }
        });
        // Botones imagen
        ((ImageView) layout.findViewById(R.id.imCerrar)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });
        // Botones imagen
        ((ImageView) layout.findViewById(R.id.imCrear)).setOnClickListener(new OnClickListener() {

            // The imCrear image reuses the accept button's handler through performClick, so both
            // paths save the same three flags in the same way.
            @Override
            public void onClick(View v) {
                ((Button) layout.findViewById(R.id.botonAceptar)).performClick();

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialog = builder.create();
        alertDialog.setView(layout, 0, 0, 0, 0);
        alertDialog.show();
    }

    /**
     * Set to this in onCreate. Listeners and dialog builders use it as their Context.
     */
    Activity actividad;

    private Button btn_recomendar;

    private ImageButton btn_damecinco;

    /**
     * A single slot shared by the three dialogs this screen builds. Each show overwrites it, and
     * each dialog's buttons dismiss whatever it holds at click time.
     */
    private AlertDialog alertDialog;

}
