/*
 * Checks the database file's round trip. Starting MainActivity leaves a copy of the database in
 * the app's Downloads files dir. importDatabase replaces the live database with a given file and
 * refuses a path that doesn't exist. The backup agent's file resolves to the live database path.
 */
package banco;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.telnemex.app_produmixer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BancoTest {

    /**
     * Joins the second column of every row, space separated. The loop rewinds the cursor first, so
     * a freshly queried cursor can be passed in.
     */
    static String nomes(Cursor itens) {
        StringBuilder nomes = new StringBuilder();
        for (itens.moveToFirst(); !itens.isAfterLast(); itens.moveToNext()) nomes.append(itens.getString(1)).append(' ');
        return nomes.toString().trim();
    }

    @Test
    public void copiaImportacaoEBackupDoBanco() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        new Crud(app).alteraRede(1, 2001);
        // The second start is what writes the copy read below, so the copy holds 2001 rather than
        // the default network number.
        Robolectric.buildActivity(MainActivity.class).setup();

        File copia = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "banco_produmixer.db");
        File outro = new File(app.getCacheDir(), "outro.db");
        // The edits go to a separate copy, so the exported file itself stays unchanged.
        Files.copy(copia.toPath(), outro.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(outro.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor rede = db.rawQuery("SELECT numero FROM rede WHERE _id = 1", null)) {
            assertTrue(rede.moveToFirst());
            assertEquals(2001, rede.getInt(0));
        }
        // Only FENO is left, so a successful import shows as the item list shrinking from three
        // names to one.
        db.execSQL("DELETE FROM item WHERE nome <> ?", new Object[]{"FENO"});
        db.close();

        CriaBanco banco = new CriaBanco(app);
        // A missing file returns false and leaves the three live items untouched.
        assertFalse(banco.importDatabase(new File(app.getCacheDir(), "nenhum.db").getPath()));
        assertEquals("FARELO FENO SILAGEM", nomes(new Crud(app).pesquisaItem()));
        assertTrue(banco.importDatabase(outro.getPath()));
        assertEquals("FENO", nomes(new Crud(app).pesquisaItem()));

        MyBackupAgent agente = Robolectric.setupBackupAgent(MyBackupAgent.class);
        agente.onCreate();
        // DB_NAME is private and is read by reflection. Resolved under the agent's files dir, it
        // must equal the live database path and the file must exist.
        java.lang.reflect.Field arquivo = MyBackupAgent.class.getDeclaredField("DB_NAME");
        arquivo.setAccessible(true);
        File backup = new File(agente.getFilesDir(), (String) arquivo.get(null));
        assertEquals(app.getDatabasePath(CriaBanco.NOME_BANCO), backup);
        assertTrue(backup.exists());
    }
}
