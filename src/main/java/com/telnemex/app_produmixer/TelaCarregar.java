/*
 * Runs a control screen that drives a remote board over UDP and guides the loading of a recipe by
 * weight. Touch buttons set 0/1 movement flags, and each change sends a comma-separated frame and
 * then parses the reply synchronously on the UI thread. A handler loop also resends the frame
 * periodically and checks Wi-Fi signal strength. Replies carry the current weight, echoed flag
 * states and an error code. Recipe items loaded from the database are walked in order, and each
 * one's target weight is tared on the reading taken when that item starts. A battery receiver
 * scales screen brightness and ends the session at 3%.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import banco.Crud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import manipulados.ItemDaReceita;

public class TelaCarregar extends Activity {
    Button btliga, btdesliga, btsobe, btdesce, btesquerda, btdireita, btavanca, btrecua, btpesoitem;
    TextView terro, tpeso, tnomelote, tnomereceita, tpesoitem,tnomeitem;
    /**
     * chegou holds the text of the last reply and is null after a failed exchange; pesoTotal is
     * its third field as raw text.
     */
    String dadoParaEnvio, chegou = "", codigolote, codigoreceita, nomelote, nomereceita, numeroanimais, pesoTotal;
    /**
     * The movement flags are the 0/1 values written into the frame; ciclostimer counts 20 ms
     * ticks; erro counts consecutive failed exchanges; itemAtual indexes lista; rede is the
     * network id later passed to removeNetwork.
     */
    int ligafresa = 0, sobefresa = 0, descefresa = 0, avancafresa = 0, recuafresa = 0, deslocaesquerda = 0, deslocadireita = 0, ciclostimer = 1,  erro = 0, itemAtual = 0, rede;
    /**
     * Built on the main thread, so the loop below and every UDP exchange it triggers run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        public void run() {
            // Counts from 1 to 11 and sends on the 11th tick, so one send every 220 ms plus up to
            // 500 ms blocked waiting for a reply; a touch send resets the count through
            // atualizaString, delaying the next periodic send.
            if(ciclostimer>10){ atualizaString();
                w = wifiManager.getConnectionInfo();
                // RSSI is in dBm, so -75 or weaker paints the warning; it stays until a reply with
                // error code "0" rewrites the banner.
                if(w.getRssi()<=-75){
                    terro.setText("SINAL Wi-Fi FRACO");
                    terro.setBackgroundColor(Color.RED);
                    terro.setTextColor(Color.WHITE);
                }
            ciclostimer = 1; }else{  ciclostimer++;}
            // Reposts itself on every tick; only removeCallbacks in fechaSocket, client after 20
            // failures or onDestroy stops it.
            handler.postDelayed(this, 20);
        } };
   //+------------------------------------------------------------------+
   //|      ........:::: IPs E PORTAS PARA COMUNICACAO ::::........     |
   //+------------------------------------------------------------------+
    String serverAddress = System.getProperty("placa.endereco", "192.168.4.1"), str = "";
    /**
     * portasmart is both the local port the frame is sent from and the board's destination port;
     * portaplaca is the local port replies arrive on.
     */
    int portasmart = 5554, portaplaca = 6554;
   //+------------------------------------------------------------------+

    DatagramSocket placa_socket, smart_socket;
    InetAddress IPAddress;
    byte[] send_data, receiveData;
    DatagramPacket send_packet, receivePacket;
    AlertDialog alerta;
    String[] separa;
    WifiManager wifiManager;
    WifiInfo w;
    Crud crud;
    ArrayList<ItemDaReceita> lista;
    double peso_instantaneo,kg_animal,peso_objetivo,peso_item;
    int peso_restante,n_animais;

    /**
     * 0 means the target must be recomputed from the next valid reply; set to 1 once computed and
     * cleared by the item button.
     */
    byte bloqueioSePeso = 0;
    /**
     * 1 once the near-target alert has fired for the current item, so the alert runs once rather
     * than on every reply.
     */
    int vibra=0;

    /**
     * Returning true on ACTION_DOWN keeps the gesture so the matching ACTION_UP arrives; refusing
     * a press returns false and this listener then gets no further events for that gesture.
     */
    private OnTouchListener pressionado = new OnTouchListener() {
       public boolean onTouch(View v, MotionEvent event) {
          switch (v.getId()) {

             // Liga is latched: only the press is handled, and only desliga clears it.
             case R.id.btn_car_liga:         if (event.getAction() == MotionEvent.ACTION_DOWN) { ligafresa = 1;    atualizaString(); return true;
                                             } break;

             // Desliga also clears descefresa so the machine stops descending when switched off.
             case R.id.btn_car_desliga:      if (event.getAction() == MotionEvent.ACTION_DOWN) {ligafresa = 0;descefresa = 0;atualizaString(); return true;
                                             } break;

             // Sobe is momentary and clears descefresa, so up and down are never both sent as 1.
             case R.id.btn_car_sobe:         if (event.getAction() == MotionEvent.ACTION_DOWN) { sobefresa = 1;  descefresa = 0;      atualizaString(); return true; 
                                             } else if (event.getAction() == MotionEvent.ACTION_UP){ sobefresa = 0; atualizaString(); return true; } 

             // A press is refused while sobe is held; on release descefresa is cleared only when
             // the machine is off or the weight alert has fired, otherwise it stays 1 until
             // desliga, another movement press or the alert clears it.
             case R.id.btn_car_desce:        if (event.getAction() == MotionEvent.ACTION_DOWN) {if(sobefresa == 1){ break; }else {descefresa = 1;               atualizaString(); return true;}
                                             } else if (ligafresa == 0||vibra==1) { if ( event.getAction() == MotionEvent.ACTION_UP){  descefresa = 0; atualizaString(); return true; }
                                             } break;                                                                                                                               


             // Avanca and recua are momentary and exclusive: a press is refused while the opposite
             // flag is 1, and each accepted press clears descefresa.
             case R.id.btn_car_avanca:       if (event.getAction() == MotionEvent.ACTION_DOWN) {if (recuafresa ==1){ break;
                }else{avancafresa     = 1;    descefresa = 0;atualizaString(); return true; }
                                             } else if ( event.getAction() == MotionEvent.ACTION_UP){  avancafresa = 0;atualizaString();return true; }

             case R.id.btn_car_recua:        if (event.getAction() == MotionEvent.ACTION_DOWN) {if (avancafresa ==1){ break;
                }else{recuafresa      = 1;    descefresa = 0;atualizaString(); return true; }
                                             } else if ( event.getAction() == MotionEvent.ACTION_UP){ recuafresa = 0; atualizaString(); return true; }    

             // Esquerda and direita follow the same exclusive momentary pattern.
             case R.id.btn_car_esquerda:     if (event.getAction() == MotionEvent.ACTION_DOWN) {if (deslocadireita == 1){ break;
                }else{  deslocaesquerda = 1;     descefresa = 0; atualizaString();return true; }
                                             } else if ( event.getAction() == MotionEvent.ACTION_UP){ deslocaesquerda = 0;atualizaString(); return true; }

             case R.id.btn_car_direita:      if (event.getAction() == MotionEvent.ACTION_DOWN) {if (deslocaesquerda == 1){ 
                }else{    deslocadireita =1;    descefresa = 0; atualizaString();return true; }
                                             } else if ( event.getAction() == MotionEvent.ACTION_UP){ deslocadireita = 0;  atualizaString(); return true; }
          } //SWITCH
       return false;}};

    /**
     * ACTION_BATTERY_CHANGED is sticky, so this also runs at registration with the current level;
     * levels 11 to 19 leave the stored brightness unchanged but still apply it to the window.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context ctxt, Intent intent) {
          // A missing level defaults to 0, which falls into the shutdown branch.
          try { int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
             // Shutdown stops the loop and sends the all-zero frame, then drops the Wi-Fi network,
             // alerts, and finishes only when OK is pressed.
             if(level<=3){fechaSocket();removeDesconecta();chamaVibrar();  AlertDialog.Builder builder = new AlertDialog.Builder(TelaCarregar.this); 
                builder.setTitle("Atenção").setMessage("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!")
                .setPositiveButton("OK", new Dialog.OnClickListener(){ public void onClick(DialogInterface dialog, int which) {dialog.dismiss(); finish();} });  alerta = builder.create();  alerta.show(); 
             }else if(level<10){Toast.makeText(TelaCarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show(); android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 40);
             }else if(level==10){ Toast.makeText(TelaCarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%! SERÁ ENCERRADO COM 3%!", Toast.LENGTH_LONG).show(); chamaVibrar(); android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 40);

             }else if(level==20){android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 80);Toast.makeText(TelaCarregar.this, "ATENÇÃO! NÍVEL DE BATERIA ESTÁ EM " + level + "%!", Toast.LENGTH_LONG).show();
             }else if(level<=50&&level>20){android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 120);
             }else if(level<=70&&level>50){android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 190);
             }else if(level<=100&&level>70){android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS , 255);}
             // Brightness goes to manual mode. Without it an automatic mode would override the value
             // just written.
             android.provider.Settings.System.putInt (getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
             // Reads back the stored value and applies it to this window, for example 120 gives
             // 120/255, about 0.47.
             int br = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
             WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = (float)br/255;    getWindow().setAttributes(lp);
          }catch(Exception e){}}};

       public void atualizaString() {
          // Frame layout is "10,10", then the seven flags in the order of the labels, then a fixed
          // ",0,0,0,0,1,C"; with liga and sobe set it reads "10,10,1,1,0,0,0,0,0,0,0,0,0,1,C".
          ciclostimer = 1;  //LIGA  //DESLIGA  //SOBE //DESCE  //AVANCA  //RECUA //ESQUERDA //DIREITA
          dadoParaEnvio = "10,10," + ligafresa + "," + sobefresa + "," + descefresa + "," + avancafresa + "," + recuafresa + "," + deslocaesquerda + "," + deslocadireita + ",0,0,0,0,1,C";
          SendData(dadoParaEnvio);
          // client sets chegou to null before trying, so a failed exchange passes null and the
          // display is left as it was.
          atualizachegou(chegou);
       }

    /**
     * The reply uses fields 0 and 1 as a header, 2 for weight, 3 to 9 as flag echoes and 14 as an
     * error code; a shorter reply throws and is only logged.
     */
    private void atualizachegou(String resposta){
       separa = null;
       if (resposta != null) {
          try{
             separa = resposta.split(",");
             pesoTotal = separa[2];
             peso_instantaneo = Double.parseDouble(pesoTotal);
             if(separa[0].equals("20") && separa[1].equals("20")){
                // The first valid reply after start or after the item button computes the target
                // from this reading.
                if(bloqueioSePeso==0) {
                   calculaPesos();
                   bloqueioSePeso = 1;}
                // Truncated toward zero: with target 425 and reading 410.6 the result is 14; for
                // an item of 125 the threshold is 12.5, so 14 stays normal and 12 turns red.
                peso_restante  = (int) (peso_objetivo - peso_instantaneo);
                if (peso_restante <= (peso_item/10)){
                   btpesoitem.setBackgroundResource(R.drawable.redondo_emergencia);
                   // Clearing descefresa only reaches the board with the next frame sent.
                   if(vibra==0){   chamaVibrar(); descefresa = 0;  vibra=1;}
                }else{btpesoitem.setBackgroundResource(R.drawable.redondo); vibra=0;}
                btpesoitem.setText(String.valueOf(peso_restante));
                tpeso.setText(pesoTotal);
                // Buttons show the board's reported state rather than the touch, so a refused or
                // unheard command is visible.
                if (separa[3].equals("0")) { btdesliga.setPressed(true); btliga.setPressed(false);}
                if (separa[3].equals("1")) { btliga.setPressed(true);    btdesliga.setPressed(false);}
                if (separa[4].equals("1")) { btsobe.setPressed(true);
                }else { btsobe.setPressed(false); }
                if (separa[5].equals("1")) { btdesce.setPressed(true);
                }else{ btdesce.setPressed(false); }
                if (separa[6].equals("1")) { btavanca.setPressed(true);
                }else{ btavanca.setPressed(false); }
                if (separa[7].equals("1")) { btrecua.setPressed(true);
                }else{ btrecua.setPressed(false); }
                if (separa[8].equals("1")) { btesquerda.setPressed(true);
                }else{ btesquerda.setPressed(false); }
                if (separa[9].equals("1")) { btdireita.setPressed(true);
                }else{ btdireita.setPressed(false); }
                // Codes 1 to 4 have texts; any other nonzero code paints the banner red but keeps
                // its previous text.
                if (!separa[14].equals("0")) { terro.setTextColor(Color.WHITE); terro.setBackgroundColor(Color.RED);
                   if (separa[14].equals("1")) { terro.setText("VOLTAGEM BAIXA!");
                   }
                   if (separa[14].equals("2")) { terro.setText("VOLTAGEM ALTA!");
                   }
                   if (separa[14].equals("3")) { terro.setText("ERRO COMUNICAÇÃO![3]");
                   }
                   if (separa[14].equals("4")) { terro.setText("CURTO NA PLACA!");
                   }
                }
                // Code "0" restores the normal banner, which also clears the Wi-Fi warning.
                if (separa[14].equals("0")) { terro.setBackgroundColor(Color.BLACK); terro.setTextColor(Color.LTGRAY);terro.setText("COMANDOS FRESA");
                }
             }else if(separa[0].equals("999")) { terro.setTextColor(Color.WHITE); terro.setBackgroundColor(Color.RED); terro.setText("ERRO COMUNICAÇÃO![999]");
             }
          }catch(Exception e) {e.printStackTrace();}
       }
    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // The battery receiver registered here is unregistered in onDestroy.
       setContentView(R.layout.activity_tela_carregar);getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON); registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

       wifiManager       = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       codigoreceita     = getIntent().getStringExtra("codigoreceita");
       codigolote        = getIntent().getStringExtra("codigolote");
       nomelote          = getIntent().getStringExtra("nomelote");
       nomereceita       = getIntent().getStringExtra("nomereceita");
       numeroanimais     = getIntent().getStringExtra("numeroanimais");
       // The extra arrives as text, so a missing or non-numeric value throws from onCreate.
       rede              = Integer.parseInt(getIntent().getStringExtra("rede"));


          try {
          crud = new Crud(getBaseContext());
       } catch (IOException e) {
          e.printStackTrace();
       }

       // Row order fixes the order items are loaded in, since itemAtual indexes lista by position.
       Cursor cursorItensReceita   = crud.pesquisaTodosItensDaReceita(Integer.parseInt(codigoreceita)); lista = new ArrayList<>();
       try {
          cursorItensReceita.moveToFirst();
          do {
             ItemDaReceita itens = new ItemDaReceita();
             itens.setId(Long.parseLong(cursorItensReceita.getString(cursorItensReceita.getColumnIndex("_id"))));
             itens.setId_receita(Long.parseLong(cursorItensReceita.getString(cursorItensReceita.getColumnIndex("_id_receita"))));
             itens.setId_item(Long.parseLong(cursorItensReceita.getString(cursorItensReceita.getColumnIndex("_id_item"))));
             itens.setKg(Double.parseDouble(cursorItensReceita.getString(cursorItensReceita.getColumnIndex("kg_por_animal"))));
             lista.add(itens);
          } while (cursorItensReceita.moveToNext());
       } finally {
          // Closes the cursor even when parsing a row throws.
          cursorItensReceita.close();
       }

          // Permits the blocking UDP calls on the main thread; it is set before the loop is
          // started.
          StrictMode.ThreadPolicy policy= new StrictMode.ThreadPolicy.Builder().permitAll().build();StrictMode.setThreadPolicy(policy);

       // The first tick cannot run before onCreate returns, since the handler shares this thread,
       // so the views below are assigned by then.
       handler.postDelayed(runnable, 50); 
       btliga    = findViewById(R.id.btn_car_liga);    btliga.setOnTouchListener(pressionado);
       btdesliga = findViewById(R.id.btn_car_desliga); btdesliga.setOnTouchListener(pressionado);
       btsobe    = findViewById(R.id.btn_car_sobe);    btsobe.setOnTouchListener(pressionado);
       btdesce   = findViewById(R.id.btn_car_desce);   btdesce.setOnTouchListener(pressionado);

       btavanca  = findViewById(R.id.btn_car_avanca);  btavanca.setOnTouchListener(pressionado);
       btrecua   = findViewById(R.id.btn_car_recua);   btrecua.setOnTouchListener(pressionado);

       btesquerda= findViewById(R.id.btn_car_esquerda);btesquerda.setOnTouchListener(pressionado);
       btdireita = findViewById(R.id.btn_car_direita); btdireita.setOnTouchListener(pressionado);
       terro         = findViewById(R.id.txt_carregar_erro);
       tpeso         = findViewById(R.id.txt_peso_carregar);
       tnomelote     = findViewById(R.id.txt_nome_lote);
       tnomereceita  = findViewById(R.id.txt_nome_receita);
       tpesoitem     = findViewById(R.id.txt_peso_item); btpesoitem    = findViewById(R.id.btn_peso_item);tnomeitem      = findViewById(R.id.txt_nome_item);
       tnomelote.setText("LOTE: " + nomelote+" "+numeroanimais+" ANIMAIS");
       tnomereceita.setText("RECEITA: " + nomereceita);
       // Advancing clears bloqueioSePeso so the next reply tares the new target; past the last
       // item calculaPesos shows the recipe as finished.
       btpesoitem.setOnClickListener(new OnClickListener() { public void onClick(View v) { itemAtual++; bloqueioSePeso = 0; }});

       Button btsair = findViewById(R.id.btn_carregar_sair);
           btsair.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                 // fechaSocket sends the all-zero frame before finish, so the board is told to
                 // stop before the screen closes.
                 fechaSocket();
                 finish();
                 Intent it = new Intent(TelaCarregar.this, MainActivity.class);
                 it.putExtra("conecta", String.valueOf(1));
              }});
    } 

    /**
     * Vibrates for 1 s and plays a tone; the second startTone replaces the first, and the
     * generator is released on the handler 1 s later.
     */
    public void chamaVibrar(){
       Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
       v.vibrate(1000);
       ToneGenerator tg =  new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
       tg.startTone(100);
       tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
       handler.postDelayed(tg::release, 1000);
    }

    /**
     * Target is tared on the current reading. For example, 50 animals at 2.5 kg gives 125 kg, and
     * with the scale at 300 the target is 425. Once itemAtual passes the last item the list throws
     * and the recipe is shown as finished.
     */
    public void calculaPesos() {
       try {
          kg_animal = lista.get(itemAtual).getKg();
          n_animais =  Integer.parseInt(numeroanimais);
          peso_item = n_animais * kg_animal;
          peso_objetivo = peso_item + peso_instantaneo;
          // The displayed name is looked up by the item's id, not by its list position.
          String nome= crud.pesquisaItemRetornaNome((int) lista.get(itemAtual).getId_item());
          tnomeitem.setText(nome);
       }
       catch (IndexOutOfBoundsException e) {
          Toast.makeText(getApplicationContext(), "Carregamento dos itens finalizado.",   Toast.LENGTH_SHORT).show();
          tnomeitem.setText("RECEITA CONCLUÍDA");
          btpesoitem.setVisibility(View.INVISIBLE);
          tpesoitem.setVisibility(View.INVISIBLE);
       }
    }


    private void fechaSocket() {
       try{
          // Removing the loop first keeps a periodic send from following the stop frame.
          handler.removeCallbacks(runnable);
          SendData("10,10,0,0,0,0,0,0,0,0,0,0,0,1,C");
          smart_socket.close();
          placa_socket.close();
       }catch (Exception e){e.printStackTrace();};
    }
//------------------------------------------------------------------------------------------------------------------
   private void SendData(String data) {
      this.str = data;
      try {  client();
      } catch (IOException e) {e.printStackTrace();}

   }
/**
 * Each exchange opens fresh sockets on fixed local ports, sends one frame, then blocks up to 500
 * ms for one reply.
 */
private void client() throws IOException {
   chegou = null;
   try {
      smart_socket = new DatagramSocket(portasmart);
      IPAddress = InetAddress.getByName(serverAddress);
      smart_socket.setReuseAddress(true);
      send_data = str.getBytes();
      // Uses the character count as the byte length, which matches for ASCII frames.
      send_packet = new DatagramPacket(send_data, str.length(), IPAddress, portasmart);
      smart_socket.send(send_packet);
      smart_socket.close();


      // Replies longer than 64 bytes are cut off, and the String is built from the whole buffer
      // including unused bytes.
      receiveData   = new byte[64];
      receivePacket = new DatagramPacket(receiveData, receiveData.length);
      placa_socket   = new DatagramSocket(portaplaca);
       placa_socket.setSoTimeout(500);
       placa_socket.receive(receivePacket);
       if(receivePacket!=null){ chegou = new String(receivePacket.getData()); }
      str = null; receiveData = null; placa_socket.close();
      // Success resets the counter, so only 20 consecutive failures end the session, about 14 s of
      // silence when only the loop sends.
      erro = 0;

   } catch (Exception e) { erro++;
      // Fires only at exactly 20; the loop stops here, so later failures can come only from touch
      // sends.
      if (erro == 20) {handler.removeCallbacks(runnable); if (placa_socket != null) placa_socket.close();
         removeDesconecta();
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Atenção").setMessage("ENCERRADO POR FALHA NA COMUNICAÇÃO! VERIFIQUE A PLACA OU DIMINUA SUA DISTÂNCIA DA PRODUMIXER E REINICIE O APLICATIVO.")
         .setPositiveButton("OK", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                 finish();
               // Ends the whole process, not just this screen.
               System.exit(4);
               dialog.dismiss();
            }
         });alerta = builder.create();alerta.show();
      }
      // Closes both sockets in case the failure came between opening and closing one; errors from
      // an already closed or null socket are caught.
      try {  smart_socket.close(); placa_socket.close();    } catch (Exception r) {r.printStackTrace();}
      // Logs the running failure count on every failed exchange.
      Log.d("TIME OUT", " = " + erro);
      e.printStackTrace();
   }
}
//------------------------------------------------------------------------------------------------------------------
   @Override
   public void onBackPressed() {
      // Back does not leave the screen; the exit button is the only exit path it offers.
      Toast.makeText(this, "Pressione 'SAIR' para encerrar. ", Toast.LENGTH_SHORT).show();
   }

   private void removeDesconecta() {
      // Disconnects and forgets the network whose id arrived in the "rede" extra.
      wifiManager.disconnect(); wifiManager.removeNetwork(rede);}

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Either key runs the same shutdown as onStop, and the event still passes to the superclass.
      if(keyCode == KeyEvent.KEYCODE_HOME ){ fechaSocket(); removeDesconecta(); finish();  } else if(keyCode == KeyEvent.KEYCODE_POWER ){ fechaSocket();removeDesconecta(); finish();
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Home and power reach the activity only as this stop, so their shutdown path runs here.
      if (!isFinishing() && !isChangingConfigurations()) { fechaSocket(); removeDesconecta(); finish(); }
   }

   @Override
   protected void onDestroy() {
      // Stops the loop and pairs the receiver registration made in onCreate.
      handler.removeCallbacks(runnable); unregisterReceiver(mBatInfoReceiver);
      super.onDestroy();
   }

}
