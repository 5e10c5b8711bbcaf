/*
 * Defines the app's SQLite schema of seven tables and manages the database file through
 * SQLiteOpenHelper. The constructor registers the name and VERSAO with the helper, records the
 * file's path, then copies the current file into the app's external Downloads folder. The helper
 * calls onCreate on a fresh database to build the tables and seed rows, and onUpgrade on a version
 * rise to drop and rebuild everything; a downgrade throws. importDatabase overwrites the file at
 * the recorded path, so it relies on the constructor having set that path.
 */
package banco;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class CriaBanco extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the helper run onUpgrade on the next open, which wipes all rows;
	 * lowering it makes opening fail through onDowngrade.
	 */
	static final int VERSAO = 18;
	public static final String NOME_BANCO = "banco_produmixer";
	/**
	 * Crud builds its queries from these names, and they must match the literals in the CREATE
	 * statements below, which repeat them as plain text.
	 */
	public static final String TABELA_ABERTO   = "aberto";
	public static final String ABERTO_ID       = "_id";
	public static final String ABERTO_NUMERO   = "numero";
	
	public static final String TABELA_SPLASH   = "splash";
	public static final String SPLASH_ID       = "_id";
	public static final String SPLASH_ESTADO   = "estado";
	
	public static final String TABELA_REDE  = "rede";
	public static final String REDE_ID      = "_id";
	public static final String REDE_NUMERO  = "numero"; 
	
	
	public static final String TABELA_ITEM  = "item";
	public static final String ITEM_ID      = "_id";
	public static final String ITEM_NOME    = "nome";
	
	public static final String TABELA_RECEITA = "receita";
	public static final String RECEITA_ID     = "_id";
	public static final String RECEITA_NOME   = "nome";
	
	public static final String TABELA_LOTE  = "lote";
	public static final String LOTE_ID      = "_id";
	public static final String LOTE_NOME    = "nome";
	public static final String LOTE_ANIMAIS = "n_animais";
	
	public static final String TABELA_RECEITA_ITEM      = "receita_item";
	public static final String RECEITA_ITEM_ID          = "_id";
	public static final String RECEITA_ITEM_RECEITA_ID  = "_id_receita";
	public static final String RECEITA_ITEM_ITEM_ID     = "_id_item";
	public static final String RECEITA_ITEM_KG_POR_ANIMAL = "kg_por_animal";

	/**
	 * aberto, splash and rede use a plain integer primary key without autoincrement, so the caller
	 * supplies the _id and a second insert with the same _id fails.
	 */
	private static final String CREATE_TABLE_ABERTO =
			"create table aberto( _id integer primary key, numero integer);";
	
	private static final String CREATE_TABLE_SPLASH = 
			"create table if not exists splash(_id integer primary key, estado integer);";
			
	private static final String CREATE_TABLE_REDE = 
			"create table if not exists rede( _id integer primary key,numero integer);";
		
	private static final String CREATE_TABLE_ITEM = 
			"create table item( _id integer primary key autoincrement, nome text);";
			
	private static final String CREATE_TABLE_RECEITA = 
			"create table IF NOT EXISTS receita( _id integer primary key autoincrement, nome text);";
	
	private static final String CREATE_TABLE_LOTE =
			"create table lote( _id integer primary key autoincrement, nome text, n_animais integer);";
	
	/**
	 * Links a recipe to an item with a per-animal amount; SQLite checks these foreign keys only
	 * when foreign key support is on for the connection, and this class never turns it on.
	 */
	private static final String CREATE_TABLE_RECEITA_ITEM = 
			"create table receita_item( _id integer primary key autoincrement, _id_receita integer NOT NULL, _id_item integer NOT NULL, kg_por_animal real, FOREIGN KEY("+RECEITA_ITEM_RECEITA_ID+") REFERENCES "+TABELA_RECEITA+"("+RECEITA_ID+")"+", FOREIGN KEY("+RECEITA_ITEM_ITEM_ID+") REFERENCES "+TABELA_ITEM+"("+ITEM_ID+")"+");";
	

	/**
	 * The parent constructor only records name and version; the file is opened or created at the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	public CriaBanco(Context context) throws IOException {
		super(context, NOME_BANCO, null, VERSAO);
		Log.d("chamou ", "construtor");
		DB_FILEPATH = context.getDatabasePath(NOME_BANCO).getPath();
		
		
		 // Copies the database file to the app's external Downloads folder on every construction.
		 // On the very first run the file does not exist yet, so opening it throws and the catch
		 // only prints the trace; any other failure is swallowed the same way.
		 try {
	     

	            //Open your local db as the input stream
	        	File db = context.getDatabasePath(NOME_BANCO);

	        	FileInputStream myInput = new FileInputStream(db);

	        	File outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	        	String outFileExtern = new File(outDir, NOME_BANCO + ".db").getPath(); // Caminho da cópia do banco de dados em Downloads do app

	            //Open the copy in Downloads as the output stream
	            OutputStream extern = new FileOutputStream(
	            		outFileExtern);

	            //transfer bytes from the inputfile to the outputfile
	            byte[] buffer = new byte[1024];
	            int length;
	            // Each pass writes only the bytes actually read, so a final partial block is not
	            // padded to 1024.
	            while ((length = myInput.read(buffer))>0){
	                extern.write(buffer, 0, length);
	            }

	            //Close the streams

	            extern.flush();
	            extern.close();
	            myInput.close();

	        } catch (Exception e) {

	            e.printStackTrace();

	        }
		
	}

	/**
	 * Runs once, on the first open of a file with no tables. Tables come first because the INSERTs
	 * need them. The seed gives SILAGEM, FARELO and FENO the autoincrement ids 1, 2 and 3, recipe
	 * VACA SECA id 1, and the receita_item row (1,1,5) links that recipe to SILAGEM at 5 kg per
	 * animal. A SQLException is logged and not rethrown, so statements run before it stay applied.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("chamou ", "onCreate");
		try{
			db.execSQL(CREATE_TABLE_REDE);
			db.execSQL(CREATE_TABLE_ABERTO);
			db.execSQL(CREATE_TABLE_SPLASH);
			db.execSQL(CREATE_TABLE_ITEM);
			db.execSQL(CREATE_TABLE_LOTE);
			db.execSQL(CREATE_TABLE_RECEITA);
			db.execSQL(CREATE_TABLE_RECEITA_ITEM);
			
			db.execSQL("INSERT INTO item (nome) values ('SILAGEM'); ");
			db.execSQL("INSERT INTO item (nome) values ('FARELO'); ");
			db.execSQL("INSERT INTO item (nome) values ('FENO'); ");
			
			db.execSQL("INSERT INTO receita (nome) values ('VACA SECA');");
							
			db.execSQL("INSERT INTO lote (nome,n_animais) values ('LOTE 1', 20);");
			
			db.execSQL("INSERT INTO receita_item (_id_receita,_id_item,kg_por_animal) values (1,1,5);");
			
		}catch(SQLException s){
			s.printStackTrace();
			Log.e("erro criar tabelas", s.getMessage());
		}
	}

	/**
	 * Ignores both version numbers: any rise drops all seven tables and rebuilds them holding only
	 * the seed rows, so user data is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// execSQL runs only one statement per call
		db.execSQL("drop table if exists "+TABELA_ITEM+";");
		db.execSQL("drop table if exists "+TABELA_LOTE+";");
		db.execSQL("drop table if exists "+TABELA_ABERTO+";");
		db.execSQL("drop table if exists "+TABELA_RECEITA+";");
		db.execSQL("drop table if exists "+TABELA_REDE+";");
		db.execSQL("drop table if exists "+TABELA_SPLASH+";");
		db.execSQL("drop table if exists "+TABELA_RECEITA_ITEM+";");
		onCreate(db);
		
	}

    /**
     * Opening with a VERSAO lower than the file's version fails with this exception instead of
     * reusing the file.
     */
    @Override

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        throw new SQLiteException("Can't downgrade database from version " +

                oldVersion + " to " + newVersion);

    }
	
    /**
     * Absolute path of the live database file, set in the constructor and used by importDatabase
     * as the copy target.
     */
    private String DB_FILEPATH;
	
	 //Replace the database with the file at dbPath
    
	 public boolean importDatabase(String dbPath) throws IOException {

		 	// Close the SQLiteOpenHelper so it will commit the created empty
            // database to internal storage.
            close();
            File newDb = new File(dbPath);
            File oldDb = new File(DB_FILEPATH);
            // When dbPath does not exist nothing changes and false is returned; otherwise its
            // contents replace the live file and true is returned.
            if (newDb.exists()) {
                    copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
                    // Access the copied database so SQLiteHelper will cache it and mark
                    // it as created.
                    getWritableDatabase().close();
                    return true;
            }
            return false;
    }
	 
	    /**
	     * Copies the whole source through channels, from offset 0 up to its current size. The
	     * nested finally closes the target channel even when closing the source throws, and
	     * closing each channel also closes the stream it came from.
	     */
	    private void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
	        FileChannel fromChannel = null;
	        FileChannel toChannel = null;
	        try {
	                fromChannel = fromFile.getChannel();
	                toChannel = toFile.getChannel();
	                fromChannel.transferTo(0, fromChannel.size(), toChannel);
	                
	        } finally {
	                try {
	                        if (fromChannel != null) {
	                                fromChannel.close();
	                        }
	                } finally {
	                	
	                        if (toChannel != null) {
	                                toChannel.close();
	                        }
	                }
	        }
	}
}
