/*
 * Covers the settings screen: saving the network number with its empty-field check, the unloading
 * splash switch, and the instructions text. Each test starts from MainActivity and moves through
 * screens with Fluxo's taps and looper clock.
 */
package com.telnemex.app_produmixer;

import static com.telnemex.app_produmixer.Fluxo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import banco.Crud;

@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    @Test
    public void identificadorDeRedeFechaOAppEMudaARede() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        toca(main, R.id.btn_menu);
        TelaAjustes ajustes = abre(TelaAjustes.class);
        assertEquals("1999", texto(ajustes, R.id.edit_ajustes_rede));
        // A plain tap on the menu passes no "toque" extra, so the calibration button stays gone.
        assertEquals(View.GONE, ajustes.findViewById(R.id.btn_ajustes_balanca).getVisibility());

        escreve(ajustes, R.id.edit_ajustes_rede, "");
        toca(ajustes, R.id.btn_ajustes_salvar);
        assertEquals("Todos os campos são obrigatórios!", ShadowToast.getTextOfLatestToast());
        // An empty field only shows the toast, and the screen stays open.
        assertFalse(ajustes.isFinishing());

        escreve(ajustes, R.id.edit_ajustes_rede, "2001");
        toca(ajustes, R.id.btn_ajustes_salvar);
        assertEquals("Registro alterado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(ajustes.isFinishing());
        // The MainActivity started with EXIT finishes as soon as it is set up.
        assertTrue(abre(MainActivity.class).isFinishing());

        MainActivity proximo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh start reads 2001 from the database. After 100 ms the saved Wi-Fi list holds only
        // the SSID built from that number.
        assertEquals(View.VISIBLE, proximo.findViewById(R.id.btn_carregar).getVisibility());
        espera(100);
        assertEquals("[\"PRODUMIXER2001\"]", redes().toString());
    }

    @Test
    public void telaDeAberturaDoDescarregar() throws Exception {
        MainActivity main = conectado(2001);
        toca(main, R.id.btn_menu);
        TelaAjustes ajustes = abre(TelaAjustes.class);
        CheckBox splash = ajustes.findViewById(R.id.check_ajustes_splash);
        // In a fresh database the splash starts switched on.
        assertTrue(splash.isChecked());

        splash.performClick();
        assertEquals(0, new Crud(app()).pesquisaEstadoSplash(1));
        // With the flag at 0, DESCARREGAR opens TelaDescarregar directly. abre fails if any other
        // screen was started.
        toca(main, R.id.btn_descarregar);
        abre(TelaDescarregar.class);

        splash.performClick();
        toca(main, R.id.btn_descarregar);
        // Back before the 5 s: TelaDescarregar doesn't open
        ActivityController<SplashDescarregar> abertura = controla(SplashDescarregar.class);
        // Leaving the splash before its 5 s delay has to cancel the pending start. After the full
        // wait, nothing else has been started.
        abertura.get().onBackPressed();
        abertura.pause().stop().destroy();
        espera(5000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void instrucoes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        toca(main, R.id.btn_instrucoes);
        TelaInstrucoes instrucoes = abre(TelaInstrucoes.class);
        // Follows content, then the layout root, then its first child, then that child's first
        // view. These indexes depend on how the layout is nested.
        ViewGroup tela = (ViewGroup) ((ViewGroup) instrucoes.findViewById(android.R.id.content)).getChildAt(0);
        String texto = ((TextView) ((ViewGroup) tela.getChildAt(0)).getChildAt(0)).getText().toString();
        assertEquals(app().getString(R.string.texto_instrucoes), texto);
        assertTrue(texto.startsWith("PRIMEIRO ACESSO"));
        toca(instrucoes, R.id.btn_instrucoes_sair);
        assertTrue(instrucoes.isFinishing());
    }
}
