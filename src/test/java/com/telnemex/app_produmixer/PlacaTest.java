/*
 * Runs the loading, unloading and scale calibration screens against a local Placa board. Each test
 * starts the board and closes it through try-with-resources, and the board keeps the last frame it
 * received in ultimoQuadro. Tests check what each screen shows and sends as the board reports
 * weights. They also check that one failed exchange is survived while twenty end the screen.
 * Leaving a screen or a low battery sends PARADA and removes the saved network. Two tests lay the
 * loading screens out at phone size to check that no view is clipped.
 */
package com.telnemex.app_produmixer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static com.telnemex.app_produmixer.Fluxo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import banco.Crud;
import placa.Placa;

/** The screens that drive the mixer's board, against its stand-in stubs/placa. */
@RunWith(RobolectricTestRunner.class)
public class PlacaTest {

    /**
     * The frame the board holds last once a screen has stopped. Each exit path in these tests is
     * checked against it.
     */
    static final String PARADA = "10,10,0,0,0,0,0,0,0,0,0,0,0,1,C";

    static boolean mostra(Drawable imagem, int recurso) {
        // Drawables loaded from the same resource share one ConstantState, so equal states mean
        // the view shows that resource.
        return imagem.getConstantState() == app().getDrawable(recurso).getConstantState();
    }

    static boolean pressionado(Activity tela, int id) {
        return tela.findViewById(id).isPressed();
    }

    /** Each view of the screen shows whole inside the window, a button at least as high as it is made. */
    static void mostraInteiras(View view) {
        // Recurses down to leaf views. Each leaf must be on screen with its full height visible
        // and at least its minimum height, or 1 px when it has none. A failure names the view's
        // id.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) mostraInteiras(((ViewGroup) view).getChildAt(i));
        else {
            Rect visivel = new Rect();
            assertTrue(view.getResources().getResourceEntryName(view.getId()), view.getGlobalVisibleRect(visivel)
                    && visivel.height() == view.getHeight() && view.getHeight() >= Math.max(1, view.getMinimumHeight()));
        }
    }

    @Test
    public void carregarEscolheLoteEReceita() throws Exception {
        // A recipe with no items, second in the spinner, used to check that starting it is
        // refused.
        new Crud(app()).insereReceita("VAZIA");
        MainActivity main = conectado(2001);
        toca(main, R.id.btn_carregar);
        SelecionaReceitaCarregar seleciona = abre(SelecionaReceitaCarregar.class);
        // On opening, the first lot and the first recipe are selected, and the list shows that
        // recipe's items.
        assertEquals("LOTE 1", ((Spinner) seleciona.findViewById(R.id.spinner_selecionar_lote)).getSelectedItem());
        assertEquals("[SILAGEM]", linhas(seleciona, R.id.lista_seleciona_receita, "nome").toString());

        Spinner receita = seleciona.findViewById(R.id.spinner_seleciona_receita);
        receita.setSelection(1);
        espera(0);
        toca(seleciona, R.id.btn_seleciona_iniciar);
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("NÃO HÁ ITENS INSERIDOS NA RECEITA!", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the selection screen open.
        assertFalse(seleciona.isFinishing());

        receita.setSelection(0);
        espera(0);
        toca(seleciona, R.id.btn_seleciona_iniciar);
        responde(DialogInterface.BUTTON_POSITIVE);
        Intent carga = shadowOf(seleciona).getNextStartedActivity();
        assertEquals(TelaCarregar.class.getName(), carga.getComponent().getClassName());
        assertEquals("VACA SECA", carga.getStringExtra("nomereceita"));
        // The lot's animal count travels as a string extra, "20".
        assertEquals("20", carga.getStringExtra("numeroanimais"));
        // rede is the networkId Android gave the saved network, not the number typed in settings.
        assertEquals(String.valueOf(wifi().getConfiguredNetworks().get(0).networkId), carga.getStringExtra("rede"));
    }

    @Test
    public void carregarModoNormal() throws Exception {
        // VACA SECA for LOTE 1 (20 animals): SILAGEM 5 kg and FARELO 1 kg per animal
        new Crud(app()).insereReceitaItem(1, 2, 1);
        try (Placa placa = new Placa(0, 0)) {
            placa.start();
            TelaCarregar carga = carrega(TelaCarregar.class);
            espera(300);
            assertEquals("SILAGEM", texto(carga, R.id.txt_nome_item));
            // The first target is 5 kg × 20 animals = 100 kg, shown on the weight button.
            assertEquals("100", texto(carga, R.id.btn_peso_item));

            pressiona(carga, R.id.btn_car_liga, ACTION_DOWN);
            pressiona(carga, R.id.btn_car_desce, ACTION_DOWN);
            pressiona(carga, R.id.btn_car_desce, ACTION_UP);
            // DOWN then UP leaves lower pressed: it latches instead of following the finger, and
            // the cutter stays on too.
            assertTrue(pressionado(carga, R.id.btn_car_liga) && pressionado(carga, R.id.btn_car_desce));
            assertEquals("5", texto(carga, R.id.txt_peso_carregar));
            espera(6000);
            // lowering stops at a tenth of the item
            assertEquals("90", texto(carga, R.id.txt_peso_carregar));
            // After 90 of 100 kg are loaded, the button shows 100 − 90 = 10 left and lower is
            // released.
            assertEquals("10", texto(carga, R.id.btn_peso_item));
            assertFalse(pressionado(carga, R.id.btn_car_desce));
            assertTrue(mostra(carga.findViewById(R.id.btn_peso_item).getBackground(), R.drawable.redondo_emergencia));
            // Reaching the stop point switches the button to the emergency background and vibrates
            // for 1000 ms.
            assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

            toca(carga, R.id.btn_peso_item);
            espera(300);
            assertEquals("FARELO", texto(carga, R.id.txt_nome_item));
            // Tapping the button moves to FARELO, whose target is 1 kg × 20 = 20 kg, on the normal
            // background.
            assertEquals("20", texto(carga, R.id.btn_peso_item));
            assertTrue(mostra(carga.findViewById(R.id.btn_peso_item).getBackground(), R.drawable.redondo));

            toca(carga, R.id.btn_peso_item);
            espera(300);
            assertEquals("RECEITA CONCLUÍDA", texto(carga, R.id.txt_nome_item));
            // After the last item the target button is hidden.
            assertEquals(View.INVISIBLE, carga.findViewById(R.id.btn_peso_item).getVisibility());

            toca(carga, R.id.btn_carregar_sair);
            // Exiting sends PARADA and then finishes the screen.
            assertEquals(PARADA, placa.ultimoQuadro);
            assertTrue(carga.isFinishing());
        }
    }

    @Test
    public void carregarModoControle() throws Exception {
        try (Placa placa = new Placa(0, 0)) {
            placa.start();
            TelaCarregarControle carga = carrega(TelaCarregarControle.class);
            ImageButton fresa = carga.findViewById(R.id.bt_controle_liga);
            // The cutter starts off.
            assertTrue(mostra(fresa.getDrawable(), R.drawable.bt_desligado));

            pressiona(carga, R.id.bt_controle_liga, ACTION_DOWN);
            assertTrue(mostra(fresa.getDrawable(), R.drawable.bt_ligado));
            pressiona(carga, R.id.btn_controle_desce, ACTION_DOWN);
            pressiona(carga, R.id.btn_controle_desce, ACTION_UP);
            espera(300);
            assertEquals("10", texto(carga, R.id.txt_peso_controle));
            assertEquals("90", texto(carga, R.id.bt_controle_trocareceita));

            // off also stops lowering
            pressiona(carga, R.id.bt_controle_liga, ACTION_DOWN);
            assertTrue(mostra(fresa.getDrawable(), R.drawable.bt_desligado));
            assertFalse(pressionado(carga, R.id.btn_controle_desce));
            espera(300);
            // With the cutter off, the weight holds at 10 over the next 300 ms.
            assertEquals("10", texto(carga, R.id.txt_peso_controle));

            toca(carga, R.id.bt_controle_sair);
            assertEquals(PARADA, placa.ultimoQuadro);
        }
    }

    /** One exchange fails (the Wi-Fi drops), the next ones go out; the power key stops the mixer. */
    @Test
    public void carregarVoltaDepoisDeUmaFalhaEParaAoSairDaTela() throws Exception {
        try (Placa placa = new Placa(0, 0)) {
            placa.start();
            ActivityController<TelaCarregar> controle = controlaCarga(conectado(2001), TelaCarregar.class);
            TelaCarregar carga = controle.get();
            espera(300);
            // The reserved .invalid domain never resolves, so the next exchange fails. Restoring
            // the address from the placa.endereco system property lets the following exchanges
            // through.
            carga.serverAddress = "placa.invalid";
            espera(300);
            carga.serverAddress = System.getProperty("placa.endereco");
            pressiona(carga, R.id.btn_car_liga, ACTION_DOWN);
            // The press goes out in the very next frame, so sending has resumed after the failure.
            assertEquals("10,10,1,0,0,0,0,0,0,0,0,0,0,1,C", placa.ultimoQuadro);

            controle.pause().stop();
            // Stopping the activity sends PARADA right away, removes the saved network and
            // finishes the screen.
            assertEquals(PARADA, placa.ultimoQuadro);
            assertTrue(redes().isEmpty());
            assertTrue(carga.isFinishing());
        }
    }

    /** The same in control mode, left with the home key while the cutter is on. */
    @Test
    public void carregarControleVoltaDepoisDeUmaFalhaEParaAoSairDaTela() throws Exception {
        try (Placa placa = new Placa(0, 0)) {
            placa.start();
            ActivityController<TelaCarregarControle> controle = controlaCarga(conectado(2001), TelaCarregarControle.class);
            TelaCarregarControle carga = controle.get();
            espera(300);
            carga.serverAddress = "placa.invalid";
            espera(300);
            carga.serverAddress = System.getProperty("placa.endereco");
            pressiona(carga, R.id.bt_controle_liga, ACTION_DOWN);
            assertEquals("10,10,1,0,0,0,0,0,0,0,0,0,0,1,C", placa.ultimoQuadro);

            controle.pause().stop();
            // For the control screen, the stop frame is only checked after a further second of
            // looper time.
            espera(1000);
            assertEquals(PARADA, placa.ultimoQuadro);
            assertTrue(redes().isEmpty());
            assertTrue(carga.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void carregarCabeNumTelefone() throws Exception {
        // Laid out at 360×640 dp with native graphics, so the sizes and visible rectangles are
        // real.
        mostraInteiras(carrega(TelaCarregar.class).findViewById(android.R.id.content));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void carregarControleCabeNumTelefone() throws Exception {
        mostraInteiras(carrega(TelaCarregarControle.class).findViewById(android.R.id.content));
    }

    @Test
    public void descarregar() throws Exception {
        try (Placa placa = new Placa(0, 100)) {
            placa.start();
            toca(conectado(2001), R.id.btn_descarregar);
            abre(SplashDescarregar.class);
            espera(5000);
            // The splash waits 5 s and then opens the unload screen.
            TelaDescarregar descarga = abre(TelaDescarregar.class);
            espera(300);
            // Placa(0, 100) makes the first reading 100.
            assertEquals("100", texto(descarga, R.id.txt_peso_descarregar));
            assertEquals("PESO TOTAL ATUAL KG:", texto(descarga, R.id.txt_peso_e_erro));
            // The screen opens with the off button held.
            assertTrue(pressionado(descarga, R.id.btn_des_desliga));

            pressiona(descarga, R.id.btn_des_abre, ACTION_DOWN);
            assertTrue(pressionado(descarga, R.id.btn_des_abre));
            pressiona(descarga, R.id.btn_des_abre, ACTION_UP);
            // Open follows the finger: it is pressed only while held, unlike the side buttons.
            assertFalse(pressionado(descarga, R.id.btn_des_abre));

            pressiona(descarga, R.id.btn_des_liga_esq, ACTION_DOWN);
            pressiona(descarga, R.id.btn_des_liga_esq, ACTION_UP);
            pressiona(descarga, R.id.btn_des_liga_dir, ACTION_DOWN);
            espera(1000);
            assertTrue(pressionado(descarga, R.id.btn_des_liga_esq));
            // With left running, a press on right doesn't take, and off is released.
            assertFalse(pressionado(descarga, R.id.btn_des_liga_dir) || pressionado(descarga, R.id.btn_des_desliga));
            // A second of unloading to the left drops the reading from 100 to 80 or less.
            assertTrue(Double.parseDouble(texto(descarga, R.id.txt_peso_descarregar)) <= 80);

            pressiona(descarga, R.id.btn_des_desliga, ACTION_DOWN);
            String peso = texto(descarga, R.id.txt_peso_descarregar);
            espera(1000);
            // Off freezes the reading.
            assertEquals(peso, texto(descarga, R.id.txt_peso_descarregar));
            assertTrue(pressionado(descarga, R.id.btn_des_desliga));

            toca(descarga, R.id.btn_descarregar_sair);
            assertEquals(PARADA, placa.ultimoQuadro);
        }
    }

    /** One exchange fails, the next go out; a turned phone leaves one screen polling; home stops the motors. */
    @Test
    public void descarregarVoltaDepoisDeUmaFalhaEParaAoSairDaTela() throws Exception {
        try (Placa placa = new Placa(0, 100)) {
            placa.start();
            MainActivity main = conectado(2001);
            new Crud(app()).alteraEstadoSplash(1, 0);
            toca(main, R.id.btn_descarregar);
            ActivityController<TelaDescarregar> controle = controla(TelaDescarregar.class);
            TelaDescarregar descarga = controle.get();
            espera(300);
            descarga.serverAddress = "placa.invalid";
            espera(300);
            descarga.serverAddress = System.getProperty("placa.endereco");
            pressiona(descarga, R.id.btn_des_liga_esq, ACTION_DOWN);
            assertEquals("10,10,0,0,0,0,0,0,0,0,0,1,0,C", placa.ultimoQuadro);

            // recreate rebuilds the screen, as turning the phone does. The new screen's reading
            // then holds steady for a second.
            controle.recreate();
            espera(300);
            String peso = texto(controle.get(), R.id.txt_peso_descarregar);
            espera(1000);
            assertEquals(peso, texto(controle.get(), R.id.txt_peso_descarregar));

            controle.pause().stop();
            // Stopping the new instance sends PARADA, removes the network and finishes it.
            assertEquals(PARADA, placa.ultimoQuadro);
            assertTrue(redes().isEmpty());
            assertTrue(controle.get().isFinishing());
        }
    }

    @Test
    public void calibracaoDaBalanca() throws Exception {
        try (Placa placa = new Placa(0, 37)) {
            placa.start();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A long press on the menu is what makes the calibration button visible in settings.
            main.findViewById(R.id.btn_menu).performLongClick();
            TelaAjustes ajustes = abre(TelaAjustes.class);
            assertEquals(View.VISIBLE, ajustes.findViewById(R.id.btn_ajustes_balanca).getVisibility());
            toca(ajustes, R.id.btn_ajustes_balanca);
            AjusteBalanca balanca = abre(AjusteBalanca.class);
            // Placa(0, 37) gives a first reading of 37. The reference field starts at 0.
            assertEquals("37", texto(balanca, R.id.txt_peso_atual_calibra));
            assertEquals("0", texto(balanca, R.id.edit_calibra_peso));

            toca(balanca, R.id.btn_calibra_zero_peso);
            // Zeroing makes the reading 0, and calibrating with 500 typed makes it 500.
            assertEquals("0", texto(balanca, R.id.txt_peso_atual_calibra));
            escreve(balanca, R.id.edit_calibra_peso, "500");
            toca(balanca, R.id.btn_calibra_com_peso);
            assertEquals("500", texto(balanca, R.id.txt_peso_atual_calibra));
            escreve(balanca, R.id.edit_calibra_peso, "");
            toca(balanca, R.id.btn_calibra_peso_salvo);
            // With the field empty, the saved-weight button fills it with the 500 used above.
            assertEquals("500", texto(balanca, R.id.edit_calibra_peso));

            toca(balanca, R.id.btn_calibra_instrucoes);
            assertEquals("Instruções para Calibrar.", shadowOf(dialogo()).getTitle().toString());
        }
    }

    @Test
    public void linhaDeEstadoMostraFalhaESinalFraco() throws Exception {
        try (Placa placa = new Placa(1, 0)) {
            placa.start();
            TelaCarregar carga = carrega(TelaCarregar.class);
            espera(300);
            // Placa(1, 0) makes the status line report low voltage.
            assertEquals("VOLTAGEM BAIXA!", texto(carga, R.id.txt_carregar_erro));

            shadowOf(wifi().getConnectionInfo()).setRssi(-80);
            espera(300);
            // At -80 dBm the weak-signal message replaces it.
            assertEquals("SINAL Wi-Fi FRACO", texto(carga, R.id.txt_carregar_erro));
        }
    }

    @Test
    public void bateriaEm3PorCentoParaEFecha() throws Exception {
        try (Placa placa = new Placa(0, 0)) {
            placa.start();
            TelaCarregar carga = carrega(TelaCarregar.class);
            pressiona(carga, R.id.btn_car_liga, ACTION_DOWN);
            // A battery broadcast at level 3 sends PARADA, removes the network and shows the
            // closing dialog. Confirming the dialog finishes the screen.
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3));
            espera(0);
            assertEquals(PARADA, placa.ultimoQuadro);
            assertTrue(redes().isEmpty());
            assertEquals("ENCERRADO DEVIDO AO NÍVEL DE BATERIA MENOR QUE 3%!", shadowOf(dialogo()).getMessage().toString());
            responde(DialogInterface.BUTTON_POSITIVE);
            assertTrue(carga.isFinishing());
        }
    }

    /** With the app's port taken no socket ever opens; each screen still ends after 20 failures. */
    @Test
    public void semPortaCadaTelaEncerraNaVigesimaFalha() throws Exception {
        // While this socket holds UDP port 5554, the app's socket never opens and every exchange
        // fails. Each screen's twenty failures must therefore happen within the 5 s waited.
        try (DatagramSocket ocupada = new DatagramSocket(5554)) {
            MainActivity main = conectado(2001);
            TelaCarregar carga = controlaCarga(main, TelaCarregar.class).get();
            espera(5000);
            assertTrue(shadowOf(carga.alerta).getMessage().toString().startsWith("ENCERRADO POR FALHA"));

            conectaWifi("PRODUMIXER2001");
            // The connection is faked again and the splash turned off, so DESCARREGAR goes
            // straight to the unload screen.
            new Crud(app()).alteraEstadoSplash(1, 0);
            toca(main, R.id.btn_descarregar);
            TelaDescarregar descarga = abre(TelaDescarregar.class);
            espera(5000);
            assertTrue(shadowOf(descarga.alerta).getMessage().toString().startsWith("ENCERRADO POR FALHA"));

            main.findViewById(R.id.btn_menu).performLongClick();
            toca(abre(TelaAjustes.class), R.id.btn_ajustes_balanca);
            AjusteBalanca balanca = abre(AjusteBalanca.class);
            espera(5000);
            assertTrue(shadowOf(balanca.alerta).getMessage().toString().startsWith("ENCERRADO POR FALHA"));
        }
    }

    @Test
    public void vinteFalhasSeguidasEncerram() throws Exception {
        // No board is started, so every exchange fails. At 4 s the network is still saved. By 5 s
        // twenty failures have ended the screen and removed it.
        carrega(TelaCarregar.class);
        espera(4000);
        assertEquals(1, redes().size());
        espera(1000);
        assertTrue(shadowOf(dialogo()).getMessage().toString().startsWith("ENCERRADO POR FALHA NA COMUNICAÇÃO!"));
        assertTrue(redes().isEmpty());
    }
}
