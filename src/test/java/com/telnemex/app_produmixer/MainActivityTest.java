/*
 * Tests the main screen's start-up and exit. This covers the first-access prompt and location
 * request, joining the mixer's Wi-Fi with its connecting dialog, and giving up after repeated
 * failures. It also covers the about dialog and what the exit button does to the saved networks
 * and the open count. Wi-Fi state is faked and time advanced through Fluxo's helpers.
 */
package com.telnemex.app_produmixer;

import static com.telnemex.app_produmixer.Fluxo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import banco.Crud;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Opens the app as the launcher does and prints its first screen (the README's start). */
    @Test
    public void primeiroAcesso() throws Exception {
        // Builds whatever activity the launcher intent names. The test fails if that entry isn't
        // MainActivity or a subclass of it.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup().get();
        imprime(main);

        AlertDialog alerta = dialogo();
        assertTrue(alerta.isShowing());
        assertTrue(shadowOf(alerta).getMessage().toString().contains("primeiro acesso"));
        // With no stored network number, the load and unload buttons are INVISIBLE rather than
        // GONE, so they keep their space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_carregar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_descarregar).getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Denying location ends the app.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void conectaNaRedeDoMisturador() throws Exception {
        new Crud(app()).insereRede(1, 2001);
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controle.get();
        espera(100);

        assertEquals("[\"PRODUMIXER2001\"]", redes().toString());
        // The saved network also has to be enabled so the device can join it.
        int rede = wifi().getConfiguredNetworks().get(0).networkId;
        assertTrue(shadowOf(wifi()).isNetworkEnabled(rede));
        ProgressDialog conectando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(conectando.isShowing());
        // resumed again, still off the network: one dialog shows
        conectaWifi("OUTRA");
        controle.pause().resume();
        espera(100);
        // Resuming closes the earlier dialog before showing a new one, so dialogs never stack.
        assertFalse(conectando.isShowing());
        conectando = (ProgressDialog) ShadowDialog.getLatestDialog();

        conectaWifi("PRODUMIXER2001");
        // Three seconds on the right SSID close the dialog and make loading available.
        espera(3000);
        assertFalse(conectando.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_carregar).getVisibility());
    }

    @Test
    public void semConexaoRemoveARedeNaTerceiraFalha() throws Exception {
        new Crud(app()).insereRede(1, 2001);
        Robolectric.buildActivity(MainActivity.class).setup();
        espera(100);
        conectaWifi("OUTRA");
        // Nothing is reported after 6 s. By 11 s the third failed check has removed the network
        // and shown the restart toast.
        espera(6000);
        assertEquals(1, redes().size());
        assertNull(ShadowToast.getTextOfLatestToast());

        espera(5000);
        assertEquals("ERRO NA CONEXÃO, REINICIE A APLICAÇÃO.", ShadowToast.getTextOfLatestToast());
        assertTrue(redes().isEmpty());
        // The connecting dialog is dismissed along with it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sobre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        toca(main, R.id.txt_sobre);
        assertEquals("Sobre", shadowOf(dialogo()).getTitle().toString());
        assertTrue(shadowOf(dialogo()).getMessage().toString().startsWith("FABRICANTE EXEMPLO\n"));
    }

    /** Sair before the mixer's network was found leaves the other saved networks alone. */
    @Test
    public void sairNoPrimeiroAcessoGuardaAsOutrasRedes() {
        // This network wasn't added by the app. Exiting before the mixer's own network exists must
        // leave it saved.
        WifiConfiguration casa = new WifiConfiguration();
        casa.SSID = "\"CASA\"";
        wifi().addNetwork(casa);
        toca(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btn_sair);
        assertEquals("[\"CASA\"]", redes().toString());
    }

    @Test
    public void sairContaAberturaERemoveARede() throws Exception {
        MainActivity main = conectado(2001);
        toca(main, R.id.btn_sair);

        Cursor aberto = new Crud(app()).pesquisaAberto(1);
        // Exiting updates the count in column 1 of pesquisaAberto's row, which reads 2 after this
        // single start and exit.
        assertEquals(2, aberto.getInt(1));
        assertTrue(redes().isEmpty());
        assertTrue(main.isFinishing());
    }
}
