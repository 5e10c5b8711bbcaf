/*
 * Calibrates the scale on a board over UDP from the UI thread. Each exchange, started by
 * atualizaString, builds a comma-separated command from the current flags and the typed weight. It
 * sends the command from one socket, waits up to 500 ms on another for the reply, and shows the
 * reply's third and fourth fields as the current weight and the stored weight. A Handler loop
 * repeats the exchange so the reading keeps refreshing. The two calibrate buttons raise flags for
 * a single immediate exchange and then reset them. Twenty consecutive failed exchanges stop the
 * loop and show a dialog that closes the screen.
 */
package com.telnemex.app_produmixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AjusteBalanca extends Activity {

    Button btnCalibrarComPeso, btnCalibrarZeroPeso, btnLerPesoSalvo, instrucoes;
    String dadoEnvio, peso_atual_string, pesoCalibrar, pesoSalvoMemoria;
    TextView peso_atual_text, trecebido;
    EditText peso_calibracao;

    /**
     * str holds the message that client() sends and clears afterwards; recebido holds the last
     * reply text, or null when the last exchange failed.
     */
    String str = null;
    String recebido = null;
    /**
     * zeroPeso and comPeso are 0 or 1, and gravaouconsulta is 98 or 99. They are raised only
     * inside a calibrate click and restored right after it.
     */
    int zeroPeso = 0;
    int comPeso = 0;
    int gravaouconsulta = 98;

    /**
     * Ticks since the last exchange. atualizaString sets it back to 1, so button exchanges also
     * delay the next automatic one.
     */
    private int ciclostimer = 1;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Counting from 1, ticks 1 to 10 only increment, and the eleventh tick sends. The loop
            // therefore exchanges about every 11 × 20 ms = 220 ms, plus the time the exchange
            // itself blocks, which can be up to 500 ms.
            if (ciclostimer > 10) {
                atualizaString();
            } else {
                ciclostimer++;
            }
            // The runnable reposts itself. The loop only ends through removeCallbacks in
            // fechaSocket or in the failure branch of client().
            handler.postDelayed(this, 20);
        }
    };

    AlertDialog alerta = null;
    Button sair;

    private DatagramSocket smart_socket;
    private DatagramSocket placa_socket;
    private DatagramPacket send_packet;
    private DatagramPacket receivePacket;
    private byte[] send_data;
    private byte[] receiveData;
    private InetAddress IPAddress;
    private int portasmart = 5554;
    private int portaplaca = 6554;
    /**
     * Board host, read from the placa.endereco system property, with a fixed default when the
     * property is unset.
     */
    String serverAddress = System.getProperty("placa.endereco", "192.168.4.1");

    /**
     * Count of consecutive failed exchanges; any successful reply sets it back to 0.
     */
    int erro = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajuste_balanca);
        // permitAll lets client() do socket I/O on the main thread, where both the click handlers
        // and the Handler runnable run; otherwise Android refuses network calls there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The first timer tick comes 50 ms after creation.
        handler.postDelayed(runnable, 50);

        //Localiza os campos
        trecebido           = findViewById(R.id.txt_calibra_chegou);
        peso_atual_text     = findViewById(R.id.txt_peso_atual_calibra);
        peso_calibracao     = findViewById(R.id.edit_calibra_peso);

        btnCalibrarComPeso  = findViewById(R.id.btn_calibra_com_peso);
        btnCalibrarZeroPeso = findViewById(R.id.btn_calibra_zero_peso);
        btnLerPesoSalvo     = findViewById(R.id.btn_calibra_peso_salvo);


        //Botão Calibrar com peso
        btnCalibrarComPeso.setOnClickListener(click);

        //Botão Calibrar zero peso
        btnCalibrarZeroPeso.setOnClickListener(click);

        //Botão Ler peso salvo
        btnLerPesoSalvo.setOnClickListener(click);

        // One exchange is made at once so pesoSalvoMemoria can be filled before the next line. If
        // no reply came, it is still null there.
        atualizaString();

        peso_calibracao.setText(pesoSalvoMemoria);

        //Botão instruções
        instrucoes = findViewById(R.id.btn_calibra_instrucoes);
        instrucoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AjusteBalanca.this);
                builder.setTitle("Instruções para Calibrar.")
                        .setMessage("> Para iniciar, remova qualquer resíduo do interior da máquina!" +
                                " > Toque sobre o botão 'CALIBRAR ZERO PESO'." +
                                " > Logo após, toque sobre o botão 'LER PESO SALVO'." +
                                " > Digite no campo o valor do peso que será utilizado para calibrar a balança!" +
                                " >Colocar o peso de calibração dentro da máquina." +
                                " > Por fim, clique no botão 'CALIBRAR COM PESO'.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alerta = builder.create();
                alerta.show();
            }
        });


        //Botão Sair
        sair=findViewById(R.id.btn_calibra_sair);
        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fechaSocket();
                finish();
            }
        });

        }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each calibrate case sets its flag, copies the typed weight and sends one exchange.
            // For example, the zero button with "10" typed sends "99,99,10,1,0,1,C".
            switch (v.getId()) {
                case R.id.btn_calibra_com_peso:
                comPeso=1;
                gravaouconsulta = 99;
                pesoCalibrar = peso_calibracao.getText().toString();
                atualizaString();
                break;

                case R.id.btn_calibra_zero_peso:
                zeroPeso=1;
                gravaouconsulta = 99;
                pesoCalibrar = peso_calibracao.getText().toString();
                atualizaString();
                break;

                case R.id.btn_calibra_peso_salvo:
                // Uses the stored weight cached from the last reply; nothing is sent.
                peso_calibracao.setText(pesoSalvoMemoria);
                break;

        }
        // Resetting after the switch means only the click's own message carries the flags. Later
        // timer exchanges go back to 98 with both flags 0, but they keep the last typed
        // pesoCalibrar.
        zeroPeso=0;
        comPeso=0;
        gravaouconsulta = 98;
    }
    };

    private void atualizaString() {

        // Before any calibrate click pesoCalibrar is null, and string concatenation gives
        // "99,98,null,0,0,1,C".
        dadoEnvio = "99," + gravaouconsulta + "," + pesoCalibrar + "," + zeroPeso + "," + comPeso + ",1,C";

        ciclostimer = 1;

        SendData(dadoEnvio);
        // recebido was just set by client() in this same call, and it is null if the exchange
        // failed, which skips the display update.
        atualizachegou(recebido);
    }

    private void atualizachegou(String resposta) {

        if (resposta != null) {
            try {
                // Field 2 is the current weight and field 3 the stored weight. A reply with fewer
                // than four fields lands in the catch, which starts another exchange right away.
                String[] separa = resposta.split(",");

                peso_atual_string = separa[2];
                pesoSalvoMemoria = separa[3];

                peso_atual_text.setText(peso_atual_string);

                // The whole raw reply is shown next to the parsed weight.
                trecebido.setText(resposta);

            } catch (ArrayIndexOutOfBoundsException error) {
                error.printStackTrace();
                atualizaString();
            }
        }

    }

    private void client() throws IOException {

        // Cleared first so that any failure below leaves null for atualizachegou.
        recebido = null;

        try {
            // Bound to local port portasmart, and the packet also goes to that same port number on
            // the board. The reply is awaited on local port portaplaca.
            smart_socket = new DatagramSocket(portasmart);
            IPAddress = InetAddress.getByName(serverAddress);
            smart_socket.setReuseAddress(true);
            send_data = str.getBytes();

            send_packet = new DatagramPacket(send_data, str.length(), IPAddress, portasmart);

            smart_socket.send(send_packet);

            // The send socket is closed before the receive socket opens, so each exchange binds
            // both ports afresh.
            smart_socket.close();

            receiveData = new byte[64];
            receivePacket = new DatagramPacket(receiveData, receiveData.length);
            placa_socket = new DatagramSocket(portaplaca);
            // If nothing arrives within 500 ms, receive throws a timeout, which the catch below
            // counts as a failure.
            placa_socket.setSoTimeout(500);
            placa_socket.receive(receivePacket);

            if (receivePacket != null) {
                // The text is decoded from the whole 64-byte buffer, not just the received length;
                // unused bytes stay zero.
                recebido = new String(receivePacket.getData());
            }

            str = null;
            receiveData = null;
            placa_socket.close();

            // Only consecutive failures count, because every good reply resets the counter.
            erro = 0;

        } catch (Exception e) {

            erro = erro + 1;

            // Only the twentieth consecutive failure, whether the exchange came from the timer or
            // from a button, stops the loop and shows the dialog. Its OK button finishes the
            // activity.
            if (erro == 20) {
                handler.removeCallbacks(runnable);
                if (placa_socket != null)
                    placa_socket.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(AjusteBalanca.this);
                builder.setTitle("Atenção")
                        .setMessage("ENCERRADO POR FALHA NA COMUNICAÇÃO! VERIFIQUE A PLACA OU DIMINUA SUA DISTÂNCIA DA DeLaval E REINICIE O APLICATIVO.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        });
                alerta = builder.create();
                alerta.show();
            }
            // Closed again here so the next attempt can bind ports 5554 and 6554.
            try {
                smart_socket.close();
                placa_socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d("TIME OUT", " = " + erro);
            e.printStackTrace();
        }

    }

    /**
     * Stores the message in str, where client() reads it and sends it synchronously.
     */
    private void SendData(String data) {
        str = data;
        try {
            client();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Stops the timer loop and closes both sockets. A socket that was never created makes close
     * throw, which is caught and printed.
     */
    private void fechaSocket() {

        try {

            handler.removeCallbacks(runnable);
            smart_socket.close();
            placa_socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes the sockets and stops the loop before leaving.
     */
    @Override
    public void onBackPressed() {

        fechaSocket();
        finish();
    }

    /**
     * Also finishing on stop means leaving the screen in any way ends it. Exchanges do not
     * continue in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        fechaSocket();
        finish();
    }

}
