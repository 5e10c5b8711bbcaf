/*
 * Drives the unload screen of a board reached over Wi-Fi: touches on five buttons set four 0/1
 * flags, atualizaString() packs them into a comma-separated frame, and client() sends it by UDP
 * and waits up to 500 ms for one reply on a second port. atualizachegou() then parses that reply
 * into the weight text, the status banner and the pressed look of the buttons, so the screen shows
 * the board's state rather than the touch itself. A Handler runnable resends the current frame
 * about every eleventh 20 ms tick and checks Wi-Fi signal, all on the main thread. A battery
 * receiver sets brightness in steps and closes the link at 3%, and twenty failed exchanges in a
 * row stop polling, drop the Wi-Fi network and end the process.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Control screen for unloading: sends the button state to the board at serverAddress over UDP and
 * mirrors the board's reply in the buttons and text fields.
 */
public class TelaDescarregar extends Activity {

    /**
     * Board address comes from the system property placa.endereco, with the built-in default used
     * when it is unset.
     */
    String serverAddress = System.getProperty("placa.endereco", "192.168.4.1");
    TextView terro, tpesototal, trecebido;
    String str = null;
    String recebido = null;
    /**
     * Counts consecutive failed exchanges; client() resets it to 0 on any reply and starts the
     * shutdown when it reaches 20.
     */
    int erro = 0;
    Button btabre, btfecha, btdesliga, btesquerda, btdireita;
    /**
     * Each flag is 0 or 1 and goes straight into the outgoing frame; the touch listener keeps left
     * and right from both being 1, and likewise open and close.
     */
    int abretampa = 0, fechatampa = 0, ligaesquerda = 0, ligadireita = 0;
    String rede, dadoEnvio, pesoTotalBalanca;
    WifiInfo w;
    WifiManager wifiManager;
    AlertDialog alerta;

    /**
     * Poll tick counter running from 1 up to 11; atualizaString() also resets it to 1, so a button
     * press pushes the next automatic resend back by a full cycle.
     */
    private int ciclostimer = 1;
    private Handler handler = new Handler();
    /**
     * Runs every 20 ms on the main thread. Starting from 1, the counter passes 10 on the eleventh
     * run, so the frame is resent roughly every 220 ms plus the time the blocking exchange takes,
     * up to 500 ms when no reply comes.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (ciclostimer > 10) {
                atualizaString();
                w = wifiManager.getConnectionInfo();

                // Checked after the exchange, so the weak-signal banner stays until the next reply
                // is parsed.
                if (w.getRssi() < -75) { //checa o nivel de sinal
                    terro.setText("SINAL Wi-Fi FRACO");
                    terro.setBackgroundColor(Color.RED);
                    terro.setTextColor(Color.WHITE);
                }
                ciclostimer = 1;
            } else {
                ciclostimer++;
            }
            handler.postDelayed(this, 20); //tempo de 20ms
        }
    };

    /**
     * Returning true on ACTION_DOWN consumes the event, so the button's own touch handling does
     * not run and its pressed look comes only from the board's reply in atualizachegou().
     * Returning false, for a blocked press or an unhandled action, leaves the event to the view.
     */
    private View.OnTouchListener pressionado = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (view.getId()) {
                // Right latches on: it stays 1 after release until the off button is pressed. A
                // press while left is 1 breaks out and returns false, so the frame never carries
                // both directions.
                case R.id.btn_des_liga_dir:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ligaesquerda == 1) {
                            break;
                        }
                        ligadireita = 1;
                        atualizaString();
                        return true;
                    }
                    break;

                case R.id.btn_des_liga_esq:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ligadireita == 1) {
                            break;
                        }
                        ligaesquerda = 1;
                        atualizaString();
                        return true;
                    }
                    break;

                // Off clears both motor flags at once and is the only way to release a latched
                // direction.
                case R.id.btn_des_desliga:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ligadireita = 0;
                        ligaesquerda = 0;
                        atualizaString();
                        return true;
                    }
                    break;

                // Open is hold-to-run: 1 only between ACTION_DOWN and ACTION_UP, and refused while
                // close is held. Other actions such as ACTION_MOVE fall into the close case below,
                // whose checks also fail, and end at return false.
                case R.id.btn_des_abre:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (fechatampa == 1) {
                            break;
                        }
                        abretampa = 1;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        abretampa = 0;
                        atualizaString();
                        return true;
                    }

                case R.id.btn_des_fecha:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (abretampa == 1) {
                            break;
                        }
                        fechatampa = 1;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        fechatampa = 0;
                        atualizaString();
                        return true;
                    }
            }
            return false;
        }
    };

    /**
     * Builds the 14-field frame: indices 0-1 are 10, 2-8 are 0, 9 open, 10 close, 11 left, 12
     * right, 13 the letter C. With only left on it reads 10,10,0,0,0,0,0,0,0,0,0,1,0,C. The send
     * blocks until a reply or timeout, and recebido is parsed right after.
     */
    private void atualizaString() {
        dadoEnvio = "10,10,0,0,0,0,0,0,0," + abretampa + "," + fechatampa + "," + ligaesquerda + ","
                + ligadireita + ",C";
        ciclostimer = 1;
        SendData(dadoEnvio);
        atualizachegou(recebido);
    }

    /**
     * Null, meaning the last exchange failed, is ignored. A reply needs at least 15 fields; a
     * shorter one or a non-numeric field 12 or 13 throws, is caught, and the remaining view
     * updates are skipped.
     */
    private void atualizachegou(String resposta) {
        if (resposta != null) {
            try {
                String[] separa = resposta.split(",");
                if (separa[0].equals("20") && separa[1].equals("20")) {
                    pesoTotalBalanca = separa[2];
                    tpesototal.setText(pesoTotalBalanca);
                    // Reply indices differ from the sent frame: here 10 is open, 11 close, 12
                    // left, 13 right and 14 the error code.
                    int dir = Integer.parseInt(separa[13]);
                    int esq = Integer.parseInt(separa[12]);

                    if (separa[10].equals("1")) {
                        btabre.setPressed(true);
                    } else {
                        btabre.setPressed(false);
                    }
                    if (separa[11].equals("1")) {
                        btfecha.setPressed(true);
                    } else {
                        btfecha.setPressed(false);
                    }
                    // The three checks run in order, so a reply with both directions at 1 would
                    // leave the right button pressed; with 0 and 0 only the off button shows
                    // pressed.
                    if (esq == 0 && dir == 0) {
                        btdireita.setPressed(false);
                        btesquerda.setPressed(false);
                        btdesliga.setPressed(true);
                    }
                    if (esq == 1) {
                        btdireita.setPressed(false);
                        btdesliga.setPressed(false);
                        btesquerda.setPressed(true);
                    }
                    if (dir == 1) {
                        btdesliga.setPressed(false);
                        btesquerda.setPressed(false);
                        btdireita.setPressed(true);
                    }
                    // Codes 1 to 4 each set a message; any other non-zero code turns the banner
                    // red but keeps its previous text.
                    if (!separa[14].equals("0")) {
                        terro.setTextColor(Color.WHITE);
                        terro.setBackgroundColor(Color.RED);
                        if (separa[14].equals("1")) {
                            terro.setText("VOLTAGEM BAIXA!");
                        }
                        if (separa[14].equals("2")) {
                            terro.setText("VOLTAGEM ALTA!");
                        }
                        if (separa[14].equals("3")) {
                            terro.setText("ERRO COMUNICAÇÃO![3]");
                        }
                        if (separa[14].equals("4")) {
                            terro.setText("CURTO NA PLACA!");
                        }
                    } else {
                        terro.setTextColor(Color.LTGRAY);
                        terro.setBackgroundColor(Color.BLACK);
                        terro.setText("PESO TOTAL ATUAL KG:");
                    }

                } else if (separa[0].equals("999")) {
                    terro.setTextColor(Color.WHITE);
                    terro.setBackgroundColor(Color.RED);
                    terro.setText("ERRO COMUNICAÇÃO![999]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_descarregar);

        // The battery broadcast is sticky, so registering delivers the current level at once and
        // the brightness rules apply from the start.
        this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Must hold the numeric Wi-Fi network id that removeDesconecta() parses.
        rede = getIntent().getStringExtra("rede");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lifting StrictMode's thread checks lets client() do network I/O on the main thread,
        // where both the poll and the touch listener call it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Posted before the views are looked up, but it runs only after onCreate() returns on this
        // same thread, so those fields are set by then.
        handler.postDelayed(runnable, 50);

        btabre = findViewById(R.id.btn_des_abre);
        btabre.setOnTouchListener(pressionado);

        btfecha = findViewById(R.id.btn_des_fecha);
        btfecha.setOnTouchListener(pressionado);

        btdesliga = findViewById(R.id.btn_des_desliga);
        btdesliga.setOnTouchListener(pressionado);

        btesquerda = findViewById(R.id.btn_des_liga_esq);
        btesquerda.setOnTouchListener(pressionado);

        btdireita = findViewById(R.id.btn_des_liga_dir);
        btdireita.setOnTouchListener(pressionado);

        terro = findViewById(R.id.txt_peso_e_erro);

        trecebido = findViewById(R.id.txt_des_chegou);

        tpesototal = findViewById(R.id.txt_peso_descarregar);

        Button btsair = findViewById(R.id.btn_descarregar_sair);
        // Exit sends the shutdown frame and finishes; being finished makes onStop() skip its own
        // shutdown.
        btsair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fechaSocket();
                finish();
                Intent it = new Intent(TelaDescarregar.this, MainActivity.class);
                it.putExtra("conecta", String.valueOf(1));
            }
        });
    }

    /**
     * Vibrates for one second and plays an alert tone of the same length; the ToneGenerator is
     * released by a task posted 1000 ms later on the activity's handler.
     */
    public void chamaVibrar() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000); // tempo em milisegundos
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tg.startTone(100);
        tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
        handler.postDelayed(tg::release, 1000);

    }

    /**
     * The frame goes to the board's port 5554 from local port 5554; the reply is awaited on local
     * port 6554 by a separate socket.
     */
    int portasmart = 5554;
    int portaplaca = 6554;
    InetAddress IPAddress;
    byte[] send_data;
    DatagramPacket send_packet;
    private DatagramSocket socketsmart, socketplaca;
    byte[] receiveData;
    DatagramPacket receivePacket;

    /**
     * Each exchange binds fresh sockets and closes them. recebido is cleared first, so after a
     * timeout or any other failure it stays null and atualizachegou() changes nothing.
     */
    private void client() throws IOException {  // cliente: celular
        recebido = null;
        try {
            socketsmart = new DatagramSocket(portasmart);
            IPAddress = InetAddress.getByName(serverAddress);
            socketsmart.setReuseAddress(true);

            send_data = str.getBytes();
            send_packet = new DatagramPacket(send_data, str.length(), IPAddress, portasmart);
            socketsmart.send(send_packet);
            socketsmart.close();

            receiveData = new byte[64];
            receivePacket = new DatagramPacket(receiveData, receiveData.length);

            socketplaca = new DatagramSocket(portaplaca);
            // The receive blocks the main thread for at most 500 ms; a timeout throws and counts
            // as a failure.
            socketplaca.setSoTimeout(500); //tempo de espera da amostra
            socketplaca.receive(receivePacket);
            if (receivePacket != null) {
                recebido = new String(receivePacket.getData());
            }
            str = null;
            receiveData = null;
            socketplaca.close();
            // Any reply resets the run, so only 20 failures in a row trigger the shutdown.
            erro = 0;
        } catch (Exception e) {
            erro++;
            // Only the exact 20th failure shows the dialog; polling stops here, but button presses
            // still call client() and can push the count past 20 without another dialog.
            if (erro == 20) {
                handler.removeCallbacks(runnable);
                if (socketplaca != null)
                    socketplaca.close();
                removeDesconecta();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Atenção")
                        .setMessage("ENCERRADO POR FALHA NA COMUNICAÇÃO! VERIFIQUE A PLACA OU DIMINUA SUA DISTÂNCIA DA PRODUMIXER E REINICIE O APLICATIVO.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                TelaDescarregar.this.finish();
                                // OK ends the activity and then the whole process with status 4.
                                System.exit(4);
                                dialog.dismiss();
                            }
                        });
                alerta = builder.create();
                alerta.show();
            }
            // Both sockets are closed again after a failure so the next exchange can bind the
            // ports; any exception here, such as a socket never created, is printed and ignored.
            try {
                socketsmart.close();
                socketplaca.close();
            } catch (Exception r) {
                r.printStackTrace();
            }
            Log.d("TIME OUT", " = " + erro);
            e.printStackTrace();
        }

    }

    /**
     * Sends synchronously through client(), which reads the frame from str.
     */
    private void SendData(String stringdata) {
        this.str = stringdata;
        try {
            client();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        Toast.makeText(this, "Pressione 'SAIR' para encerrar. ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the timer first so no poll runs after the shutdown frame. That frame is the loading
     * screens' 15-field frame with every flag at zero, unlike the 14-field frame built in
     * atualizaString(). Errors are swallowed.
     */
    private void fechaSocket() {
        try {
            handler.removeCallbacks(runnable);
            SendData("10,10,0,0,0,0,0,0,0,0,0,0,0,1,C");
            socketplaca.close();
            socketsmart.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer.parseInt throws if rede is null or not a number.
     */
    private void removeDesconecta() {
        wifiManager.disconnect();
        wifiManager.removeNetwork(Integer.parseInt(rede));
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        /** Called then an intent is broadcasted */
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            try {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Levels: 3 or less shuts down; 4 to 9 warns and sets brightness 40; 10 also
                // vibrates; 11 to 19 writes nothing; 20 sets 80 and warns; 21 to 50 sets 120; 51
                // to 70 sets 200; 71 to 100 sets 255.
                if (level <= 3) {
                    fechaSocket();
                    removeDesconecta();
                    chamaVibrar();
                    AlertDialog.Builder builder = new AlertDialog.Builder(TelaDescarregar.this);
                    builder.setTitle("Atenção")
                            .setMessage("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alerta = builder.create();
                    alerta.show();

                } else if (level < 10) {
                    Toast.makeText(TelaDescarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show();
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 40);
                } else if (level == 10) {
                    Toast.makeText(TelaDescarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show();
                    chamaVibrar();
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 40);
                } else if (level == 20) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 80);
                    Toast.makeText(TelaDescarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%!", Toast.LENGTH_LONG).show();

                } else if (level <= 50 && level > 20) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 120);

                } else if (level <= 70 && level > 50) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 200);

                } else if (level <= 100 && level > 70) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
                }
                // Runs for every level, so the window always follows the stored system brightness,
                // e.g. 120 / 255 ≈ 0.47; any exception in the method, such as a refused settings
                // write, is swallowed.
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                int br = android.provider.Settings.System.getInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = br / 255f;
                getWindow().setAttributes(lp);

            } catch (Exception e) {

            }
        }
    };

    /**
     * Home and power run the same shutdown; finish() makes isFinishing() true, so onStop() does
     * not repeat it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==  KeyEvent.KEYCODE_HOME){
            fechaSocket();
            removeDesconecta();
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            fechaSocket();
            removeDesconecta();
            finish();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Home and power reach the activity only as this stop, so their shutdown path runs here.
        if (!isFinishing() && !isChangingConfigurations()) {
            fechaSocket();
            removeDesconecta();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poll and releases the battery receiver registered once in onCreate().
        handler.removeCallbacks(runnable);
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }
}
