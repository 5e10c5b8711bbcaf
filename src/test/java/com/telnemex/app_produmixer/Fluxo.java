/*
 * Static helpers the screen tests share to act as the user. They tap and touch views, type text,
 * answer dialogs, read list rows and advance the main looper's clock. A newly opened screen is
 * taken from the oldest intent the application started. A tap that opens a screen therefore has to
 * be followed by controla or abre, or the next class check fails. The Wi-Fi helpers read the saved
 * networks and fake the current connection. conectado combines them into a started MainActivity
 * that is already connected.
 */
package com.telnemex.app_produmixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import banco.Crud;

/** Drives the app as its user does: taps, the screens they open, the Wi-Fi and the clock. */
class Fluxo {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void espera(long ms) {
        // idleFor runs every task queued on the main looper up to that much clock time. With 0 it
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen that the last tap started, opened with the app's own intent. */
    static <T extends Activity> ActivityController<T> controla(Class<T> tela) {
        // Pops the oldest started intent. If nothing was started, the result is null and
        // getComponent fails. If the tap opened another screen, the class check fails.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tela.getName(), it.getComponent().getClassName());
        // setup runs create, start and resume with the app's own intent, so its extras reach the
        // screen.
        return Robolectric.buildActivity(tela, it).setup();
    }

    static <T extends Activity> T abre(Class<T> tela) {
        return controla(tela).get();
    }

    static void toca(Activity tela, int id) {
        tela.findViewById(id).performClick();
        // Runs whatever the click posted before returning.
        espera(0);
    }

    static void pressiona(Activity tela, int id, int acao) {
        // Sends a single event at 0,0 with the given action and doesn't run the looper. DOWN and
        // UP go out as separate calls.
        tela.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 0, 0, 0));
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    static void escreve(Activity tela, int id, String texto) {
        ((TextView) tela.findViewById(id)).setText(texto);
    }

    /** The list's rows as they show: the column of each cursor row. */
    static List<String> linhas(Activity tela, int lista, String coluna) {
        // A cursor adapter's getItem(0) returns its cursor. The loop rewinds it, so rows come in
        // the adapter's order.
        Cursor c = (Cursor) ((ListView) tela.findViewById(lista)).getAdapter().getItem(0);
        List<String> linhas = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) linhas.add(c.getString(c.getColumnIndexOrThrow(coluna)));
        return linhas;
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void responde(int botao) {
        // Presses a button on the most recently shown dialog, then runs what the press posted.
        dialogo().getButton(botao).performClick();
        espera(0);
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static List<String> redes() {
        List<String> redes = new ArrayList<>();
        // SSIDs are returned as stored, including the surrounding quotes, as the tests' expected
        // strings show.
        for (WifiConfiguration rede : wifi().getConfiguredNetworks()) redes.add(rede.SSID);
        return redes;
    }

    static void conectaWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // An RSSI of -50 is a strong signal. A test later lowers it to -80 to get the weak-signal
        // line.
        shadowOf(info).setRssi(-50);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** The app started with network number id stored, joined to PRODUMIXER<id> as it asks. */
    static MainActivity conectado(int id) throws Exception {
        // Location is granted before the start, so MainActivity doesn't stop to request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new Crud(app()).insereRede(1, id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 100 ms wait lets the app save and enable the network. The 3000 ms wait after the
        // faked connection lets it notice the connection and show the load buttons.
        espera(100);
        conectaWifi("PRODUMIXER" + id);
        espera(3000);
        return main;
    }

    /** CARREGAR, the first lot and recipe, INICIAR and the dialog's button for that screen's mode. */
    static <T extends Activity> ActivityController<T> controlaCarga(MainActivity main, Class<T> tela) {
        toca(main, R.id.btn_carregar);
        SelecionaReceitaCarregar seleciona = abre(SelecionaReceitaCarregar.class);
        toca(seleciona, R.id.btn_seleciona_iniciar);
        // The dialog's positive button picks TelaCarregar. The negative button picks the
        // control-mode screen.
        responde(tela == TelaCarregar.class ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        return controla(tela);
    }

    static <T extends Activity> T carrega(Class<T> tela) throws Exception {
        return controlaCarga(conectado(2001), tela).get();
    }

    /** Prints what a screen shows: its visible texts, then a dialog over it. */
    static void imprime(Activity tela) {
        imprime(tela.getWindow().getDecorView());
        AlertDialog dialogo = dialogo();
        // A dialog is printed only while it is still showing.
        if (dialogo != null && dialogo.isShowing())
            System.out.println("TELA | [" + shadowOf(dialogo).getTitle() + "] " + shadowOf(dialogo).getMessage());
    }

    static void imprime(View view) {
        // A view that isn't visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("TELA | " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) imprime(((ViewGroup) view).getChildAt(i));
    }
}
