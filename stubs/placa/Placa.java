package placa;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the mixer's control board (a device), for runs and tests on this machine. It
 * listens on 127.0.0.2:15554, where nat.sh maps the app's port 5554, and answers each frame after
 * about 20 ms to the sender's address at port 6554:
 * a "10,10,..." frame gets "20,20,peso," + the frame's fields 2 to 12 + ",falha,C", the weight
 * rising while the cutter is on and lowering (fields 2 and 4) and falling while a discharge motor
 * runs (field 11 or 12); a "99,..." calibration frame gets "99,99,peso,peso_salvo,C".
 * Run on its own: java stubs/placa/Placa.java [fault code 0-4] [weight in the mixer, kg]
 */
public class Placa extends Thread implements AutoCloseable {

    static final double PASSO_KG = 5;

    final DatagramSocket socket;
    final String falha;
    double peso, pesoSalvo;
    /** The last frame received, as sent. */
    public volatile String ultimoQuadro;

    public Placa(int falha, double peso) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.2", 15554));
        this.falha = String.valueOf(falha);
        this.peso = peso;
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        Placa placa = new Placa(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Double.parseDouble(args[1]) : 0);
        System.out.println("Placa: 127.0.0.2:15554, falha " + placa.falha + ", peso " + kg(placa.peso));
        placa.run();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                socket.receive(pacote);
                ultimoQuadro = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.US_ASCII);
                byte[] resposta = responde(ultimoQuadro.split(",")).getBytes(StandardCharsets.US_ASCII);
                InetAddress remetente = pacote.getAddress();
                // The app binds its reply port only after it has sent.
                Thread.sleep(20);
                socket.send(new DatagramPacket(resposta, resposta.length, remetente, 6554));
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    String responde(String[] campo) {
        if (campo[0].equals("99")) {
            if (campo[1].equals("99") && campo[3].equals("1")) peso = 0;
            if (campo[1].equals("99") && campo[4].equals("1")) pesoSalvo = peso = Double.parseDouble(campo[2]);
            return "99,99," + kg(peso) + "," + kg(pesoSalvo) + ",C";
        }
        if (campo[2].equals("1") && campo[4].equals("1")) peso += PASSO_KG;
        if (campo[11].equals("1") || campo[12].equals("1")) peso = Math.max(0, peso - PASSO_KG);
        StringBuilder resposta = new StringBuilder("20,20," + kg(peso));
        for (int i = 2; i <= 12; i++) resposta.append(',').append(campo[i]);
        return resposta.append(',').append(falha).append(",C").toString();
    }

    static String kg(double valor) {
        return valor == Math.rint(valor) ? String.valueOf((long) valor) : String.valueOf(valor);
    }

    @Override
    public void close() {
        socket.close();
    }
}
