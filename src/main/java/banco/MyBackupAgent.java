/*
 * Backs up the database file through Android key-value backup by aiming a file helper at the
 * databases folder.
 */
package banco;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {
    private static final String DB_NAME = CriaBanco.NOME_BANCO;

    @Override
    public void onCreate() {
        // FileBackupHelper resolves names against getFilesDir, overridden below.
        FileBackupHelper dbs = new FileBackupHelper(this, DB_NAME);
        addHelper("dbs", dbs);
    }

    // Points the file helper at the databases directory
    @Override
    public File getFilesDir(){
        File path = getDatabasePath(DB_NAME);
        return path.getParentFile();
    }
}
