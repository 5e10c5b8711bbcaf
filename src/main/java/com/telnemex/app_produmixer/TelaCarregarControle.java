/*
 * Remote-control screen that drives a board over UDP while the items of one recipe are loaded by
 * weight. A self-repeating handler task and every button touch build a comma-separated command
 * from the motion flags and send it. Each send then blocks for a reply of up to 500 ms, and the
 * reply's fields update the weight, the remaining-weight button, the pressed look of the direction
 * buttons and a status banner. The recipe items are read once from the database into lista.
 * itemAtual indexes that list, and bloqueioSePeso makes each item's target be computed only once.
 * Repeated failed exchanges, a very low battery or leaving the screen stop the loop, close the
 * sockets and drop the Wi-Fi network.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import manipulados.ItemDaReceita;

public class TelaCarregarControle extends Activity {

    ImageButton btliga, btsobe, btdesce, btavanca, btrecua, btesquerda, btdireita;
    Button sair, bttrocareceita;
    TextView tnomelote, tnomereceita, tpeso, tpesoitem, tnomeitem;
    String serverAddress = System.getProperty("placa.endereco", "192.168.4.1");
    String str = "", chegou = "", nomelote, codigolote, nomereceita, codigoreceita, numeroanimais, dadoParaEnvio, pesoTotal;
    /**
     * The seven motion flags hold 0 or 1 and are copied in order into fields 3 to 9 of each
     * command. ciclostimer counts timer ticks, rede is the network id received in the intent, and
     * erro counts consecutive failed exchanges.
     */
    int ligafresa = 0, sobefresa = 0, descefresa = 0, avancafresa = 0, recuafresa = 0, deslocaesquerda = 0, itemAtual = 0,deslocadireita = 0,
            n_animais, ciclostimer = 1, peso_restante, rede, erro = 0;
    double kg_animal, peso_item, peso_objetivo, peso_instantaneo;
    DatagramSocket smart_socket,placa_socket;
    byte[] send_data, receiveData;
    private Handler handler = new Handler();
    DatagramPacket send_packet, receivePacket;
    InetAddress IPAddress;
    Crud crud;
    String[] separa;
    ArrayList<ItemDaReceita> lista;
    AlertDialog alerta;
    WifiManager wifiManager;
    WifiInfo w;

    /**
     * Reschedules itself about every 20 ms, but sends only on the tick after ciclostimer passes
     * 10. Starting from 1 it counts 2 through 11, and the send happens on the eleventh tick.
     * atualizaString also resets the counter, so each button press pushes the next periodic send
     * back by a full cycle.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (ciclostimer > 10) {
                atualizaString();
                w = wifiManager.getConnectionInfo();
                // A reading at or below -75 dBm overwrites the banner after the reply has been
                // processed. The warning stays until a later reply with status 0 restores the lote
                // text.
                if (w.getRssi() <= -75) {
                    tnomelote.setText("SINAL Wi-Fi FRACO");
                    tnomelote.setBackgroundColor(Color.RED);
                    tnomelote.setTextColor(Color.WHITE);
                }
                ciclostimer = 1;
            } else
                ciclostimer++;

            // The exchange runs on the main thread and can block for up to 500 ms. The permitAll
            // thread policy set in onCreate is what lets these network calls run there.
            handler.postDelayed(this,
                    20);
        }
    };

    int vibra = 0;
    /**
     * 0 means the target for the current item has not been fixed yet; it is set to 1 once
     * calculaPesos has run for that item.
     */
    byte bloqueioSePeso=0;

    //quando aperta um dos botões
    private  View.OnTouchListener pressionado = new View.OnTouchListener() {
        // Each case answers ACTION_DOWN and ACTION_UP, and every change it makes is sent at once
        // through atualizaString. Returning false for a refused press lets the view ignore the
        // rest of that gesture.
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                // The liga button toggles on press only. Switching it off also clears the descent
                // flag.
                case R.id.bt_controle_liga:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ligafresa == 0)
                            ligafresa = 1;
                        else if (ligafresa == 1) {
                            ligafresa = 0;
                            descefresa=0;
                        }
                        atualizaString();
                        return true;
                    }
                    return false;
                // Rising is active only while the button is held, and it cancels any latched
                // descent.
                case R.id.btn_controle_sobe:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sobefresa = 1;
                        descefresa=0;
                        atualizaString();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        sobefresa = 0;
                        atualizaString();
                        return true;
                    }
                // Descent is refused while rising is held. On release the flag is cleared only
                // when the fresa is off or the near-target alarm has fired. With the fresa on and
                // the target not yet near, descent stays latched after the finger lifts.
                case R.id.btn_controle_desce:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (sobefresa==1)
                            return false;
                        else {
                            descefresa = 1;
                            atualizaString();
                            return true;
                        }}
                    else if (((ligafresa==0)||(vibra==1))&&(event.getAction() == MotionEvent.ACTION_UP)) {
                        descefresa = 0;
                        atualizaString();
                        return true;
                    }
                    return false;
                // Forward and back exclude each other: a press is refused while the opposite
                // button is held. Pressing either one cancels descent.
                case R.id.btn_controle_avanca:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (recuafresa==1)
                            return false;
                        else {
                            avancafresa=1;
                            descefresa=0;
                            atualizaString();
                            return true;
                        }}
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        avancafresa = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_controle_recua:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (avancafresa==1)
                            return false;
                        else
                        {
                            recuafresa = 1;
                            descefresa=0;
                            atualizaString();
                            return true;
                        }}
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        recuafresa = 0;
                        atualizaString();
                        return true;
                    }
                // Left and right follow the same rule: each is refused while the other is held,
                // and each clears descent.
                case R.id.btn_controle_esquerda:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (deslocadireita==1)
                            return false;
                        else{
                            deslocaesquerda=1;
                            descefresa=0;
                            atualizaString();
                            return true;
                        }}
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        deslocaesquerda = 0;
                        atualizaString();
                        return true;
                    }
                case R.id.btn_controle_direita:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (deslocaesquerda==1)
                            return false;
                        else{
                            deslocadireita=1;
                            descefresa=0;
                            atualizaString();
                            return true;
                        }}
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        deslocadireita = 0;
                        atualizaString();
                        return true;
                    }

                default:
                    return false;
            }

        }
    };

    //Conexão de porta UDP
    int portasmart = 5554;
    int portaplaca = 6554;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_carregar_controle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);/**mantem a tela acesa**/
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires at once with the
        // current level. It is unregistered in onDestroy.
        registerReceiver(mBatInfoReceiver, new   IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            crud = new Crud(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Allows network I/O on the main thread, where client() runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // All extras arrive as strings. A missing or non-numeric rede throws NumberFormatException
        // on the parse below, before the screen is built.
        codigoreceita = getIntent().getStringExtra("codigoreceita");
        codigolote = getIntent().getStringExtra("codigolote");
        nomelote = getIntent().getStringExtra("nomelote");
        nomereceita = getIntent().getStringExtra("nomereceita");
        numeroanimais = getIntent().getStringExtra("numeroanimais");
        rede = Integer.parseInt(getIntent().getStringExtra("rede"));


        Cursor cursor_itensreceita = crud.pesquisaTodosItensDaReceita(Integer.parseInt(codigoreceita));
        // preencher lista itens da receita
        lista = new ArrayList<>();

        try {
            // Each column is read as text and parsed into the item's numeric fields.
            cursor_itensreceita.moveToFirst();
            do {
                ItemDaReceita itens = new ItemDaReceita();
                itens.setId(Long.parseLong(cursor_itensreceita.getString(
                        cursor_itensreceita.getColumnIndex("_id"))));
                itens.setId_receita(Long.parseLong(cursor_itensreceita.getString(
                        cursor_itensreceita.getColumnIndex("_id_receita"))));
                itens.setId_item(Long.parseLong(cursor_itensreceita.getString(
                        cursor_itensreceita.getColumnIndex("_id_item"))));
                itens.setKg(Double.parseDouble(cursor_itensreceita.getString(
                        cursor_itensreceita.getColumnIndex("kg_por_animal"))));

                lista.add(itens);
            }
            while (cursor_itensreceita.moveToNext());
        }finally {
            // The cursor is closed even when a parse throws partway through.
            cursor_itensreceita.close();
        }

        // First tick runs 50 ms after creation. From then on the runnable keeps itself going until
        // removeCallbacks.
        handler.postDelayed(runnable,50);


        btliga = findViewById(R.id.bt_controle_liga);
        btliga.setOnTouchListener(pressionado);

        btsobe = findViewById(R.id.btn_controle_sobe);
        btsobe.setOnTouchListener(pressionado);

        btdesce = findViewById(R.id.btn_controle_desce);
        btdesce.setOnTouchListener(pressionado);

        btavanca = findViewById(R.id.btn_controle_avanca);
        btavanca.setOnTouchListener(pressionado);

        btrecua = findViewById(R.id.btn_controle_recua);
        btrecua.setOnTouchListener(pressionado);

        btesquerda = findViewById(R.id.btn_controle_esquerda);
        btesquerda.setOnTouchListener(pressionado);

        btdireita = findViewById(R.id.btn_controle_direita);
        btdireita.setOnTouchListener(pressionado);


        // Moves to the next recipe item and clears the lock. The next valid reply therefore calls
        // calculaPesos for the new item, using the weight read at that moment.
        bttrocareceita = findViewById(R.id.bt_controle_trocareceita);
        bttrocareceita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemAtual++;
                bloqueioSePeso=0;
            }});

        tnomeitem = findViewById(R.id.txt_controle_item);

        tnomelote = findViewById(R.id.txt_controle_lote);
        tnomereceita = findViewById(R.id.txt_controle_receita);
        // The same text is restored by atualizachegou whenever the board reports status 0.
        tnomelote.setText("LOTE: " + nomelote + " " + numeroanimais + " ANIMAIS");
        tnomereceita.setText("RECEITA: " + nomereceita);

        tpeso = findViewById(R.id.txt_peso_controle);
        tpesoitem = findViewById(R.id.txt_controle_pesoitem);

        sair = findViewById(R.id.bt_controle_sair);
        // fechaSocket stops the loop and sends an all-off command before the activity finishes.
        sair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                fechaSocket();
                finish();
                Intent it = new Intent(TelaCarregarControle.this,MainActivity.class);
                it.putExtra("conecta", String.valueOf(1));}});
    }


    /**
     * Builds the command: two fixed 10 fields, then the flags liga, sobe, desce, avanca, recua,
     * esquerda and direita, then a fixed tail. With liga=1 and desce=1 it gives
     * "10,10,1,0,1,0,0,0,0,0,0,0,0,1,C". The send and the reply are synchronous, so chegou already
     * holds the reply, or null, when it is parsed.
     */
    public void atualizaString() {
        ciclostimer = 1;
        dadoParaEnvio="10,10,"+ligafresa+","+sobefresa+","+descefresa+","+avancafresa+","+recuafresa+","+deslocaesquerda+","+deslocadireita+
                ",0,0,0,0,1,C";
        SendData(dadoParaEnvio);
        atualizachegou(chegou);
    }

    /**
     * Reply fields by position: 0 and 1 must both be "20" for a normal reply, 2 is the total
     * weight, 3 the liga state, 4 to 9 the motion states, and 14 a status code. A null reply does
     * nothing. A short or non-numeric reply throws inside the try and leaves the screen unchanged.
     */
    private void atualizachegou(String resposta) {
        separa=null;
        if(resposta!=null) {
            try {

                separa = resposta.split(",");
                pesoTotal = separa[2];
                peso_instantaneo = Double.parseDouble(pesoTotal);

                if (separa[0].equals("20") && separa[1].equals("20")) {
                        // The target is fixed once per item from the reading at that moment; the
                        // change-item button clears this lock and advances itemAtual.
                        if (bloqueioSePeso==0)
                        {calculaPesos();
                            bloqueioSePeso=1;}



                    // Truncated to whole kg. Example: 20 animals × 2.5 kg gives peso_item 50. With
                    // a reading of 100 at lock time the target is 150. At a reading of 146 the
                    // remainder is 4, which is ≤ 5 (50/10), so the alarm fires.
                    peso_restante = (int) (peso_objetivo - peso_instantaneo);
                    if (peso_restante <= peso_item/10)
                    {bttrocareceita.setBackgroundResource(R.drawable.redondo_emergencia);
                        // vibra makes the alarm fire once per approach. Climbing back above the
                        // threshold resets it, so it can fire again.
                        if (vibra==0) {
                            chamaVibrar();
                            // Clearing descent here only takes effect with the next command sent.
                            descefresa=0;
                            vibra=1;
                        }}
                    else {bttrocareceita.setBackgroundResource(R.drawable.redondo);
                    vibra=0;}

                    // Shows the remaining kg, which goes negative once the target is passed.
                    bttrocareceita.setText(String.valueOf(peso_restante));

                    tpeso.setText(pesoTotal);

                    // Values other than 0 or 1 leave the liga image as it was.
                    if (separa[3].equals("0"))
                        btliga.setImageResource(R.drawable.bt_desligado);
                    if (separa[3].equals("1"))
                        btliga.setImageResource(R.drawable.bt_ligado);
                    // The pressed look mirrors what the board reports, not the local flags.
                    if (separa[4].equals("1"))
                        btsobe.setPressed(true);
                    else btsobe.setPressed(false);
                    if (separa[5].equals("1"))
                        btdesce.setPressed(true);
                    else btdesce.setPressed(false);
                    if (separa[6].equals("1"))
                        btavanca.setPressed(true);
                    else btavanca.setPressed(false);
                    if (separa[7].equals("1"))
                        btrecua.setPressed(true);
                    else btrecua.setPressed(false);
                    if (separa[8].equals("1"))
                        btesquerda.setPressed(true);
                    else btesquerda.setPressed(false);
                    if (separa[9].equals("1"))
                        btdireita.setPressed(true);
                    else btdireita.setPressed(false);


                    // Any nonzero status turns the banner red. Codes 1 to 4 have their own text;
                    // other codes keep whatever text was shown before.
                    if (!separa[14].equals("0")) {
                        tnomelote.setTextColor(Color.WHITE);
                        tnomelote.setBackgroundColor(Color.RED);
                        if (separa[14].equals("1"))
                            tnomelote.setText("VOLTAGEM BAIXA!");
                        if (separa[14].equals("2"))
                            tnomelote.setText("VOLTAGEM ALTA!");
                        if (separa[14].equals("3"))
                            tnomelote.setText("ERRO COMUNICAÇÃO![3]");
                        if (separa[14].equals("4"))
                            tnomelote.setText("CURTO NA PLACA!");
                    }


                    // Status 0 restores the normal lote banner, which also clears a weak-signal
                    // warning.
                    if (separa[14].equals("0")) {
                        tnomelote.setBackgroundColor(Color.BLACK);
                        tnomelote.setTextColor(Color.LTGRAY);
                        tnomelote.setText("LOTE: " + nomelote + " " + numeroanimais + " ANIMAIS");

                    }
                }
                else if (separa[0].equals("999"))
                {tnomelote.setTextColor(Color.WHITE);
                    tnomelote.setBackgroundColor(Color.RED);
                tnomelote.setText("ERRO COMUNICAÇÃO![999]");}
            } catch (Exception e) {e.printStackTrace();}
        }
    }


    /**
     * Vibrates for one second and plays a one-second alert tone. The tone generator is released on
     * the handler after that second.
     */
    public void chamaVibrar() {
        Vibrator vibrar = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrar.vibrate(1000);
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tg.startTone(100);
        tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
        handler.postDelayed(tg::release, 1000);}




    /**
     * The target is the item's weight (animals × kg per animal) plus the current reading, so each
     * item is measured as the gain from the moment it is locked. Example: 20 × 2.5 + 100 = 150.
     * The item's name is looked up by its id_item.
     */
    public void calculaPesos() {

        try {
            // When itemAtual passes the last item, get throws and the catch below ends the recipe;
            // the previous target stays in place.
            kg_animal = lista.get(itemAtual).getKg();
            // A non-numeric numeroanimais throws NumberFormatException here, which is not caught
            // locally. It ends in atualizachegou's catch, and the lock is then still set by the
            // caller.
            n_animais = Integer.parseInt(numeroanimais);
            peso_item = n_animais * kg_animal;
            peso_objetivo = peso_item + peso_instantaneo;
            String nome = crud.pesquisaItemRetornaNome((int) lista.get(itemAtual).getId_item());
            tnomeitem.setText(nome);

        }catch (IndexOutOfBoundsException e) {
            // acabaram os itens da receita
            Toast.makeText(getApplicationContext(), "Carregamento dos itens finalizado.",
                    Toast.LENGTH_SHORT).show();
            // Hiding the change-item button means itemAtual can no longer be advanced.
            tnomeitem.setText("RECEITA CONCLUÍDA");
            bttrocareceita.setVisibility(View.INVISIBLE);
            tpesoitem.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Removes the timer first so no tick sends after the stop command. SendData opens and closes
     * its own sockets, so the closes that follow act on sockets that are already closed, which has
     * no effect. A socket still null before any send throws into the catch.
     */
    private void fechaSocket() {
        try {
            handler.removeCallbacks(runnable);
            SendData("10,10,0,0,0,0,0,0,0,0,0,0,0,1,C");
            smart_socket.close();
            placa_socket.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //Envia a string para a placa via UDP
    private void SendData(String strData) {
        // client() reads the command from this shared field and then sets it to null.
        str = strData;
        try {
            client();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each exchange binds a fresh send socket on portasmart, sends to the board on that same port
     * and closes it. It then binds portaplaca and waits up to 500 ms. A timeout throws
     * SocketTimeoutException into the catch. On success the whole 64-byte buffer becomes chegou
     * and erro returns to 0.
     */
    private void client() throws IOException {
        chegou = null;
        try {
            smart_socket = new DatagramSocket(portasmart);
            IPAddress = InetAddress.getByName(serverAddress);
            smart_socket.setReuseAddress(true);
            send_data = str.getBytes();
            // The length is the character count, which equals the byte count for the ASCII
            // commands built here.
            send_packet = new DatagramPacket(send_data, str.length(), IPAddress, portasmart);
            smart_socket.send(send_packet);
            smart_socket.close();

            receiveData = new byte[64];
            receivePacket = new DatagramPacket(receiveData, receiveData.length);
            placa_socket=new DatagramSocket(portaplaca);
            placa_socket.setSoTimeout(500);
            placa_socket.receive(receivePacket);
            if (receivePacket!=null)
            {chegou = new String(receivePacket.getData());}

            str=null;
            receiveData=null;

            placa_socket.close();
            erro = 0;

        } catch (Exception e) {
            // Only consecutive failures count, because each success resets erro. On the twentieth,
            // with each tick also waiting out a 500 ms timeout, the loop stops, the network is
            // dropped and a dialog appears. Its OK button finishes the activity and ends the
            // process with status 4.
            erro++;

            if (erro == 20){
                handler.removeCallbacks(runnable);
                if (placa_socket != null)
                    placa_socket.close();
                removeDesconecta();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Atenção").setMessage("ENCERRADO POR FALHA NA COMUNICAÇÃO! VERIFIQUE A PLACA OU DIMINUA SUA DISTÂNCIA DA PRODUMIXER E REINICIE O APLICATIVO.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                System.exit(4);
                                dialog.dismiss();
                            }
                        });
                alerta = builder.create();
                alerta.show();}
            // Closes both sockets on every failure so the ports can be bound again on the next
            // attempt. After a timeout placa_socket is still open.
            try {smart_socket.close(); placa_socket.close();}
            catch (Exception ex) {ex.printStackTrace();}
            Log.d("TIME OUT", " = " + erro);
            e.printStackTrace();}
    }

    /**
     * Back is swallowed so the session can be left only through SAIR or the shutdown paths.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Pressione 'SAIR' para encerrar. ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Disconnects and then removes the saved network whose id came in the rede extra.
     */
    private void removeDesconecta(){wifiManager.disconnect();
        wifiManager.removeNetwork(rede);}

    /**
     * At 3% or less it shuts everything down and shows a dialog. Below 10% it warns and dims the
     * screen to 40, and at exactly 10 it also vibrates. At 20 it sets 80 and warns; 21–50 sets
     * 120, 51–70 sets 190 and 71–100 sets 255. Levels 11–19 leave the stored brightness unchanged.
     * Writing system settings throws SecurityException without write-settings permission, and the
     * empty catch then skips the rest.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            try {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                if (level <= 3) {
                    fechaSocket();
                    removeDesconecta();
                    chamaVibrar();
                    AlertDialog.Builder builder = new AlertDialog.Builder(TelaCarregarControle.this);
                    builder.setTitle("Atenção").setMessage("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alerta = builder.create();
                    alerta.show();
                } else if (level < 10) {
                    Toast.makeText(TelaCarregarControle.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show();
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,40);
                } else if (level == 10) {
                    Toast.makeText(TelaCarregarControle.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show();
                    chamaVibrar();
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,40);

                } else if (level == 20) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,80);
                    Toast.makeText(TelaCarregarControle.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%!", Toast.LENGTH_LONG).show();

                } else if (level <= 50 && level > 20) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,120);
                } else if (level <= 70 && level > 50) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,190);
                } else if (level <= 100 && level > 70) {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,255);

                }
                // The stored brightness is forced to manual mode and then applied to this window
                // as a fraction. A setting of 120 gives 120/255 ≈ 0.47.
                android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,   Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                int br = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                //Apply the brightness change
                lp.screenBrightness = br / 255f;
                //Apply attribute changes to this window
                getWindow().setAttributes(lp);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Home and power both run the same shutdown as SAIR and also drop the Wi-Fi network.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            this.fechaSocket();
            removeDesconecta();
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            this.fechaSocket();
            removeDesconecta();
            finish();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * isFinishing excludes exits that already ran the shutdown, such as SAIR.
     * isChangingConfigurations keeps a rotation from ending the session.
     */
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
        // The timer is removed here as well, so a finish that did not pass through fechaSocket
        // still stops the ticks. The receiver is unregistered to pair with onCreate.
        handler.removeCallbacks(runnable);
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }
}
