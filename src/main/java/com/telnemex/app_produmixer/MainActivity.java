/*
 * Ties the app to a Wi-Fi network whose name is a fixed prefix plus a number kept in the local
 * database, and acts as the home menu. onCreate seeds default rows, reads the open counter and the
 * network number, builds the SSID and wires the buttons. The loading and unloading buttons open
 * their screens only when retornaSsid confirms the device is on that network, and they pass the
 * saved network id as "rede". onResume either exits on the EXIT extra, warns on first use, or adds
 * the network and runs conectar's timed connect-and-check steps. removeDesconecta drops the
 * network on exit or when connecting fails.
 */
package com.telnemex.app_produmixer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity  {

    Button btcarregar, btdescarregar;
    /**
     * ssid holds only the prefix until onCreate appends numeroRede once, so with a stored number
     * "2001" it becomes "PRODUMIXER2001".
     */
    String ssid = "PRODUMIXER", password = "WIFI_PASSWORD", numeroRede;
    Crud crud;
    Cursor cursorAberto, cursorRede;
    ProgressDialog progressDialog;
    WifiManager wifiManager;
    /**
     * rede stays -1 (no network) until conectar() finds a matching saved network. It is passed to
     * the next screens as a string and is the id removed by removeDesconecta().
     */
    int numeroAberto = 0, rede = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Created on the main thread, so conectar's delayed steps run on the UI thread and can show
     * dialogs; the EXIT path in onResume clears everything still queued here.
     */
    Handler h = new Handler();
    AlertDialog alerta = null;

    // Permission code / number that gets
    // returned in Callback Method

    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btcarregar = findViewById(R.id.btn_carregar);
        btdescarregar = findViewById(R.id.btn_descarregar);

        // Initialize database


        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Insert default values in the database

        try {
            // Each default row uses id 1; exceptions from these inserts are caught and printed, so
            // onCreate goes on to read whatever rows exist. The network number 1999 is below 2000,
            // which makes onResume show the first-access warning until the number is changed.
            crud.insereRede(1, 1999);
            crud.insereAberto(1, 1);
            crud.insereSplash(1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the amount of times the app has been opened

        cursorAberto = crud.pesquisaAberto(1);
        // The counter is stored as text in column "numero" and parsed here; a non-numeric value
        // throws NumberFormatException.
        numeroAberto = Integer.parseInt(cursorAberto.getString(cursorAberto.getColumnIndex("numero")));

        // Get WiFi number

        cursorRede = crud.pesquisaRede(1);
        numeroRede = cursorRede.getString(cursorRede.getColumnIndex("numero"));

        // Close cursors

        cursorAberto.close();
        cursorRede.close();

        // concat returns a new string, so ssid is built once per onCreate from the number read
        // above.
        ssid = ssid.concat(numeroRede);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Carrega Button

        btcarregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // rede is sent as a string and is "-1" if conectar never matched a saved network.
                if (retornaSsid(ssid)) {

                    Intent it = new Intent(MainActivity.this, SelecionaReceitaCarregar.class);
                    it.putExtra("rede" , String.valueOf(rede));
                    startActivity(it);

                } else {

                    Toast.makeText(MainActivity.this, "NÃO ESTÁ CONECTADO A PRODUMIXER", Toast.LENGTH_SHORT).show();


                }


            }
        });


        // Descarrega Button

        btdescarregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (retornaSsid(ssid)) {

                    // Splash state 1, the seeded default, goes through SplashDescarregar first;
                    // any other value opens TelaDescarregar directly.
                    if (crud.pesquisaEstadoSplash(1) == 1) {

                        Intent it = new Intent(MainActivity.this, SplashDescarregar.class);
                        it.putExtra("rede", String.valueOf(rede));
                        startActivity(it);

                    } else {

                        Intent it = new Intent(MainActivity.this, TelaDescarregar.class);
                        it.putExtra("rede", String.valueOf(rede));
                        startActivity(it);

                    }


                } else {

                    Toast.makeText(MainActivity.this, "NÃO ESTÁ CONECTADO A PRODUMIXER", Toast.LENGTH_SHORT).show();

                }

            }
        });

        // Instruções Button

        Button btinstrucoes = findViewById(R.id.btn_instrucoes);

        btinstrucoes.setOnClickListener(new Button.OnClickListener() {

            @Override

            public void onClick (View v) {

                Intent it = new Intent(MainActivity.this, TelaInstrucoes.class);

                // Inicia

                startActivity(it);

            }

        });

        // Sobre TextVIew

        TextView sobre = findViewById(R.id.txt_sobre);
        sobre.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Sobre")
                        .setMessage("FABRICANTE EXEMPLO\nCIDADE EXEMPLO - UF, PAÍS\n(00) 0000 - 0000\nwww.fabricante.example\ncontato@fabricante.example")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });

                alerta = builder.create();
                alerta.show();


            }
        });



        // Ajustes Button

        Button btajustes = findViewById(R.id.btn_menu);

        // Click event

        btajustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent it = new Intent(MainActivity.this, TelaAjustes.class);
                // "toque" tells TelaAjustes how it was opened: 0 for a short tap, 1 for a long
                // press.
                it.putExtra("toque", String.valueOf(0));
                startActivity(it);

            }
        });

        // Long click event

        btajustes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Intent it = new Intent(MainActivity.this, TelaAjustes.class);
                it.putExtra("toque", String.valueOf(1));
                startActivity(it);

                // Returning true consumes the long press, so the short-click listener does not
                // also start a second TelaAjustes.
                return true;
            }
        });


        // Sair Button

        Button btsair = findViewById(R.id.btn_sair);
        btsair.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The open counter is raised and saved before disconnecting; the EXIT branch of
                // onResume repeats these same steps.
                numeroAberto++;
                crud.alteraAberto(1, numeroAberto);

                removeDesconecta();

                finish();
            }
        });


        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        /*

        Get device Location

         */

        if (!checkLocationPermission()) {

            System.out.println("!checkLocationPermission()");

            // checkLocationPermission has already started the permission request at this point;
            // the settings screen opens only when GPS is off and the API level is above 25.
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

                startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ));

                System.out.println("!!manager.isProviderEnabled()");

            }

        } else {

            System.out.println("checkLocationPermission()");

        }

    }

    // Add WiFi Configs

    public void addWifiConfs(){

        // Wi-Fi is switched on if needed, then a WPA entry is added unless a saved network already
        // has the same quoted SSID, because Android stores SSID and key wrapped in double quotes.
        // Any exception, including one from a null network list, is caught and printed.
        if (!wifiManager.isWifiEnabled()) {

            wifiManager.setWifiEnabled(true);

        }

        try {

            WifiConfiguration wifiConfiguration = new WifiConfiguration();

            wifiConfiguration.SSID = "\"" + ssid + "\"";
            wifiConfiguration.preSharedKey = "\"" + password + "\"";

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

            // A saved network is matched by its quoted SSID.
            boolean salva = false;
            // The loop visits every saved entry rather than stopping at the first hit, so
            // duplicates still leave salva true.
            for (WifiConfiguration i : list) salva |= wifiConfiguration.SSID.equals(i.SSID);
            if (!salva) {

                wifiManager.addNetwork(wifiConfiguration);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    // Conecta na PRODUMIXER

    public void conectar() {

        // Timeline from the call: at 100 ms the progress dialog appears and the matching saved
        // network is enabled; at 3000 ms the first check runs; a miss schedules a second check
        // 3000 ms later (6000 ms); a second miss schedules a last check 5000 ms later (11000 ms),
        // which on failure toasts, closes the dialog and removes the network.
        h.postDelayed(new Runnable() {
            public void run() {

                // A second resume while connecting replaces the dialog, so the first one goes.
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = ProgressDialog.show(MainActivity.this, "Aguarde", "Conectando...");

                try {
                    if (wifiManager.isWifiEnabled()) {

                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration i : list) {
                            if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                                wifiManager.disconnect();
                                // enableNetwork with true disables the other saved networks so the
                                // device joins this one; only the first match is used because of
                                // the break.
                                wifiManager.enableNetwork(i.networkId, true);
                                wifiManager.reconnect();

                                // Recorded so the next screens receive it and removeDesconecta
                                // knows which entry to remove.
                                rede = i.networkId;

                                break;
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                    // The progress dialog stays up on this path; the timed checks below still
                    // dismiss it.
                    Toast.makeText(getApplicationContext(), "ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.",
                            Toast.LENGTH_LONG).show();

                }

            }
        }, 100);

        // This dismisses the progressDialog field set by the 100 ms step, which the same handler
        // runs earlier.
        h.postDelayed(new Runnable() {
            public void run() {

                if (retornaSsid(ssid)) {

                    progressDialog.dismiss();


                } else {

                    h.postDelayed(new Runnable() {
                        public void run() {

                            if (retornaSsid(ssid)) {

                                progressDialog.dismiss();

                            } else {

                            h.postDelayed(new Runnable() {
                                public void run() {

                                    if (retornaSsid(ssid)) {

                                        progressDialog.dismiss();

                                    } else {

                                        Toast.makeText(getApplicationContext(), "ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.",
                                                Toast.LENGTH_LONG).show();

                                        progressDialog.dismiss();

                                        // If no saved network matched, rede is still -1 here.
                                        removeDesconecta();

                                    }

                                }
                            }, 5000);


                            }

                        }
                    }, 3000);

                }

            }
        }, 3000);

    }

    /**
     * Compares the SSID exactly as WifiInfo reports it with ssid, without adding quotes; with no
     * Wi-Fi service the empty string is compared.
     */
    public boolean retornaSsid() {

        final WifiManager wifiManager;
        String valor = "";

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info;
            info = wifiManager.getConnectionInfo();
            valor = info.getSSID();
        }
        return valor.equals(ssid);

    }


    /**
     * The parameter is an SSID, not the network id field of the same name. It is true only when
     * the quoted name matches and an active network reports connected; a null connection info,
     * SSID or active network is caught as NullPointerException and counts as not connected.
     */
    public boolean retornaSsid(String rede) {

        final WifiManager wifiManager;
        ConnectivityManager connectivityManager;

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );

        try {
            if (wifiManager.getConnectionInfo().getSSID().equals("\"" + rede + "\"") && connectivityManager.getActiveNetworkInfo().isConnected()) {

                return true;

            } else {

                return false;

            }

        } catch(NullPointerException e){

            return false;
        }

    }


    public void onResume() {

        super.onResume();

        // Queued conectar callbacks are removed first so none of them runs after finish.
        if (getIntent().getBooleanExtra("EXIT", false)) {

            h.removeCallbacksAndMessages(null);

            numeroAberto++;
            crud.alteraAberto(1, numeroAberto);

            removeDesconecta();

            finish();

        } else {

            // numeroRede was read in onCreate, so a number changed in the settings screen counts
            // only after onCreate runs again. For example 1999 hides both buttons and shows the
            // warning, while 2001 goes on to the connection check.
            if(Integer.parseInt(numeroRede) < 2000){

                btcarregar.setVisibility(Button.INVISIBLE);
                btdescarregar.setVisibility(Button.INVISIBLE);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Atenção")
                        .setMessage("Esse deve ser seu primeiro acesso, modifique o identificador de rede no menu Ajustes de App!")
                        .setPositiveButton("OK", (dialog, id) -> {

                            dialog.dismiss();
                        });

                alerta = builder.create();
                alerta.show();


            } else if (!retornaSsid(ssid)) {

                // Runs only when the device is not already on the network; the configuration is
                // added synchronously before conectar schedules its steps.
                addWifiConfs();

                conectar();

            }

        }

    }

    /**
     * Disconnects from the current network and then removes the saved entry whose id is rede.
     */
    public void removeDesconecta(){

        wifiManager.disconnect();
        wifiManager.removeNetwork(rede);

    }

    /*

    Device location

     */

    public boolean checkLocationPermission() {

        // Returns true only when fine location is already granted; otherwise it starts the
        // request, behind a rationale dialog when the system asks for one, and returns false. The
        // answer arrives later in onRequestPermissionsResult with code 99.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                //Prompt the user once explanation has been shown
                new AlertDialog.Builder(this)
                        .setTitle("PERMISSÃO")
                        .setMessage("Permissão de localização requerida.")

                        .setPositiveButton("OK", (dialogInterface, i) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }
    /*

    Get access permissions

     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A cancelled request gives an empty grantResults array and, like a denial, closes this
        // screen.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                    }

                } else {


                    // Permission denied, close the app.
                    finish();
                }
                return;
            }
        }
    }

}
