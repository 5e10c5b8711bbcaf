/*
 * Handles every read and write the app makes on the CriaBanco tables. Each method opens a
 * connection from the one helper built in the constructor, runs a single insert, query, update or
 * delete, and closes the connection, so no call depends on an earlier one. Writes report their
 * outcome as a Portuguese message string, or for insereReceita the new row id; lookups by name
 * return an id or -1, and the other lookups return a cursor already moved to its first row.
 */
package banco;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public class Crud {

	/**
	 * Connection of the most recent call; every method reassigns it before use, so it carries
	 * nothing between calls.
	 */
	SQLiteDatabase db;
	CriaBanco banco;
	
	/**
	 * Building the helper also runs its copy of the database file to external storage, so each new
	 * Crud repeats that copy.
	 */
	public Crud(Context ctx) throws IOException{
		banco = new CriaBanco(ctx);
	}
	
	/**
	 * insert returns -1 on a failure such as a constraint violation, which gives the error text;
	 * any row id gives the success text.
	 */
	public String insereLote(String nome, int animais){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.LOTE_NOME, nome);
		valores.put(CriaBanco.LOTE_ANIMAIS,animais);
		resultado = db.insert(CriaBanco.TABELA_LOTE, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
	}
	
	/**
	 * Returns the autoincrement id of the new recipe, or -1 when the insert fails, so a caller can
	 * add receita_item rows for it.
	 */
	public long insereReceita(String nome){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long id = -1;
		
		valores = new ContentValues();
		valores.put(CriaBanco.RECEITA_NOME, nome);
		id = db.insert(CriaBanco.TABELA_RECEITA, null, valores);
		
		db.close();
		
		return id;
	}
	

	/**
	 * The caller chooses the _id; an id already present makes insert return -1 and the error text,
	 * so changing an existing row goes through alteraAberto.
	 */
	public String insereAberto(int id, int numero){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.ABERTO_ID, id);
		valores.put(CriaBanco.ABERTO_NUMERO, numero);
		resultado = db.insert(CriaBanco.TABELA_ABERTO, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
	}

	public String insereItem(String nome){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.ITEM_NOME, nome);
		resultado = db.insert(CriaBanco.TABELA_ITEM, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
			
	}

	
	/**
	 * kg_por_animal goes into a REAL column; neither id is checked here against receita or item.
	 */
	public String insereReceitaItem(int id_receita, int id_item, double kg_por_animal){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.RECEITA_ITEM_RECEITA_ID, id_receita);
		valores.put(CriaBanco.RECEITA_ITEM_ITEM_ID, id_item);
		valores.put(CriaBanco.RECEITA_ITEM_KG_POR_ANIMAL, kg_por_animal);
		
		
		resultado = db.insert(CriaBanco.TABELA_RECEITA_ITEM, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
			
	}

	
	
	/**
	 * As with insereAberto, a repeated id yields the error text.
	 */
	public String insereRede(int id, int numero){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.REDE_ID, id);
		valores.put(CriaBanco.REDE_NUMERO, numero);
		resultado = db.insert(CriaBanco.TABELA_REDE, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
	}
	
	public String insereSplash(int id, int estado){
		db = banco.getWritableDatabase();
		ContentValues valores;
		long resultado;
		
		valores = new ContentValues();
		valores.put(CriaBanco.SPLASH_ID, id);
		valores.put(CriaBanco.SPLASH_ESTADO, estado);
		resultado = db.insert(CriaBanco.TABELA_SPLASH, null, valores);
		
		db.close();
		
		if(resultado == -1)
			return "Erro ao inserir registro!";
		else
			return "Registro inserido com sucesso!";	
	}
	
	/**
	 * The fifth query argument is GROUP BY, not ORDER BY, so items sharing a name come back as one
	 * row. With no items moveToFirst returns false and the cursor is empty.
	 */
	public Cursor pesquisaItem(){
		
		Cursor cursor;
		String[] campos = {CriaBanco.ITEM_ID, CriaBanco.ITEM_NOME};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_ITEM, campos, null, null, CriaBanco.ITEM_NOME, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
	}


	public Cursor pesquisaReceita(){
	
		Cursor cursor;
		String[] campos = {CriaBanco.RECEITA_ID, CriaBanco.RECEITA_NOME};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_RECEITA, campos, null, null, CriaBanco.RECEITA_NOME, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
	
		db.close();

		
		return cursor;
		
	}
	
	/**
	 * Passes no grouping or ordering, unlike pesquisaReceita, so every recipe row is returned,
	 * duplicate names included.
	 */
	public Cursor pesquisaReceitaOrdemId(){
		
		Cursor cursor;
		String[] campos = {CriaBanco.RECEITA_ID, CriaBanco.RECEITA_NOME};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_RECEITA, campos, null, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
	
		db.close();

		
		return cursor;
		
	}
		
		
	/**
	 * Grouped by name like pesquisaItem, so lots with the same name collapse to one row.
	 */
	public Cursor pesquisaLote(){
		
		Cursor cursor;
		String[] campos = {CriaBanco.LOTE_ID, CriaBanco.LOTE_NOME,CriaBanco.LOTE_ANIMAIS};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_LOTE, campos, null, null, CriaBanco.LOTE_NOME, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
	
		db.close();

		
		return cursor;
		
	}
	
	/**
	 * The int id is joined into the WHERE text, which yields a plain numeric comparison such as
	 * _id=3.
	 */
	public Cursor pesquisaItem(int id){
		

		Cursor cursor;
		String[] campos = {CriaBanco.ITEM_ID, CriaBanco.ITEM_NOME};
		String where = CriaBanco.ITEM_ID + "=" + id;
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_ITEM, campos, where, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	
	/**
	 * The loop body returns on the first row, so it acts as an if: the name from column 1 of the
	 * first match, or null when no item has that id. The finally closes cursor and connection on
	 * both paths.
	 */
	public String pesquisaItemRetornaNome(int id){
		

		Cursor cursor;
		String[] campos = {CriaBanco.ITEM_ID, CriaBanco.ITEM_NOME};
		String where = CriaBanco.ITEM_ID + "=" + id;
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_ITEM, campos, where, null, null, null, null, null);
		
		try {
			while(cursor.moveToNext())
			{
				return cursor.getString(1);
			}
			
			return null;
		} finally {
			cursor.close();
			db.close();
		}
		
		
	}
	
	/**
	 * Matches the name through a bound ? argument, so quotes in the name need no escaping. Returns
	 * the _id of the first match, or -1 if there is none; a null name becomes the text null
	 * through String.valueOf.
	 */
	public int pesquisaItem(String nome){
		
		String where = CriaBanco.ITEM_NOME + "=?";
		Cursor cursor;
		String[] campos = {CriaBanco.ITEM_ID, CriaBanco.ITEM_NOME};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_ITEM, campos, where, new String[] {String.valueOf(nome)}, null, null, null, null);
			
		
		try {
			while(cursor.moveToNext()){
				return cursor.getInt(0);
			}
			
			return -1;
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * Same pattern as pesquisaItem(String) applied to receita; with the seed data, VACA SECA
	 * yields 1.
	 */
	public int pesquisaReceita(String nome){
		
		String where = CriaBanco.RECEITA_NOME + "=?";
		Cursor cursor;
		String[] campos = {CriaBanco.RECEITA_ID, CriaBanco.RECEITA_NOME};
		
		db = banco.getReadableDatabase();
		
		
		
		cursor = db.query(CriaBanco.TABELA_RECEITA, campos, where, new String[] {String.valueOf(nome)}, null, null, null, null);
			
		try {
			while(cursor.moveToNext()){
				return cursor.getInt(0);
			}
			
			return -1;
		} finally {
			cursor.close();
			db.close();
		}
	}

	public int pesquisaLote(String nome){
		
		String where = CriaBanco.LOTE_NOME + "=?";
		Cursor cursor;
		String[] campos = {CriaBanco.LOTE_ID, CriaBanco.LOTE_NOME, CriaBanco.LOTE_ANIMAIS};
		
		db = banco.getReadableDatabase();
		
		
		
		cursor = db.query(CriaBanco.TABELA_LOTE, campos, where, new String[] {String.valueOf(nome)}, null, null, null, null);
			
		try {
			while(cursor.moveToNext()){
				return cursor.getInt(0);
			}
			
			return -1;
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	public Cursor pesquisaReceita(int id){
		

		Cursor cursor;
		String[] campos = {CriaBanco.RECEITA_ID, CriaBanco.RECEITA_NOME};
		String where = CriaBanco.RECEITA_ID + "=" + id;
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_RECEITA, campos, where, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	
	/**
	 * Returns null only when query gives no cursor; an empty table still returns a cursor,
	 * positioned past its end.
	 */
	public Cursor pesquisaRede(){
		
		Cursor cursor;
		
		String[] campos = {CriaBanco.REDE_ID, CriaBanco.REDE_NUMERO};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_REDE, campos, null, null, null,null,null,null);
		
		
		if(cursor != null){
			cursor.moveToFirst();
			
			db.close();
			return cursor;
		}
		return null;
		
	}
	
	public Cursor pesquisaRede(int id){
		
		

		Cursor cursor;
		String[] campos = {CriaBanco.REDE_ID, CriaBanco.REDE_NUMERO};
		String where = CriaBanco.REDE_ID + "=" + id;
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_REDE, campos, where, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		
		db.close();
		
		return cursor;
		
	}
	
	
	public Cursor pesquisaAberto(int id){
		
		Cursor cursor;
		String[] campos = {CriaBanco.ABERTO_ID, CriaBanco.ABERTO_NUMERO};
		String where = CriaBanco.ABERTO_ID + "=" + id;
		
	
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_ABERTO, campos, where, null, null, null, null, null);
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();
		
		return cursor;
	}
	
	public Cursor pesquisaLote(int id){
		

		Cursor cursor;
		String[] campos = {CriaBanco.LOTE_ID, CriaBanco.LOTE_NOME,CriaBanco.LOTE_ANIMAIS};
		String where = CriaBanco.LOTE_ID + "=" + id;
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_LOTE, campos, where, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	
	/**
	 * Lists a recipe's lines with item names, as columns ri._id, ri._id_receita, i.nome and
	 * ri.kg_por_animal in that order. The inner join leaves out any line whose _id_item has no row
	 * in item. With the seed data, recipe 1 gives the single row (1, 1, SILAGEM, 5.0).
	 */
	public Cursor pesquisaCriaReceita(int id_receita){
		
		Cursor cursor;
		
		String selectParaLista = "SELECT ri." + CriaBanco.RECEITA_ITEM_ID + ", ri." + CriaBanco.RECEITA_ITEM_RECEITA_ID +
		", i." + CriaBanco.ITEM_NOME + ", ri." + CriaBanco.RECEITA_ITEM_KG_POR_ANIMAL +" FROM "+ CriaBanco.TABELA_RECEITA_ITEM +" AS ri INNER JOIN " + CriaBanco.TABELA_ITEM +
		" AS i" + " ON (ri." + CriaBanco.RECEITA_ITEM_ITEM_ID +"=i."+ CriaBanco.ITEM_ID +") WHERE ri." + CriaBanco.RECEITA_ITEM_RECEITA_ID + " = " + id_receita; 
		db = banco.getReadableDatabase();
		cursor = db.rawQuery(selectParaLista, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	

	/**
	 * SELECT * returns the table's columns in declared order: _id, _id_receita, _id_item,
	 * kg_por_animal.
	 */
	public Cursor pesquisaTodosItensDaReceita(int id_receita){
		
		Cursor cursor;
		
		String selectParaLista = "SELECT * FROM " + CriaBanco.TABELA_RECEITA_ITEM + " WHERE "+CriaBanco.RECEITA_ITEM_RECEITA_ID+" = "+ id_receita;
		
			
		db = banco.getReadableDatabase();
		cursor = db.rawQuery(selectParaLista, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	

	
	/**
	 * Looks up one line by its own _id, where the method above filters by recipe.
	 */
	public Cursor pesquisaLinhaReceita(int _id){
		
		Cursor cursor;
		String selectParaLista = "SELECT * FROM " + CriaBanco.TABELA_RECEITA_ITEM + " WHERE "+CriaBanco.RECEITA_ITEM_ID+" = "+ _id;
		
			
		db = banco.getReadableDatabase();
		cursor = db.rawQuery(selectParaLista, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
		
	}
	
	/**
	 * Nothing in the schema makes the recipe and item pair unique, so the cursor can hold several
	 * rows.
	 */
	public Cursor pesquisaItemReceita(int id_receita, int id_item){
		
		Cursor cursor;
		String selectParaLista = "SELECT * FROM " + CriaBanco.TABELA_RECEITA_ITEM + " WHERE "+CriaBanco.RECEITA_ITEM_RECEITA_ID+" = "+ id_receita+" AND "+CriaBanco.RECEITA_ITEM_ITEM_ID+"="+id_item;
		
			
		db = banco.getReadableDatabase();
		cursor = db.rawQuery(selectParaLista, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;

	}
	
	/**
	 * Returns estado, column 1, of the splash row with this id, or -1 when no such row exists.
	 */
	public int pesquisaEstadoSplash(int id){
		
		String where = CriaBanco.SPLASH_ID + " = "+id;
		
		Cursor cursor;
		String[] campos = {CriaBanco.SPLASH_ID, CriaBanco.SPLASH_ESTADO};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_SPLASH, campos, where, null, null, null, null, null);
		
		try {
			while(cursor.moveToNext()){
				return cursor.getInt(1);
			}
			
			return -1;
		} finally {
			cursor.close();
			db.close();
		}
		
	}
	
	public Cursor pesquisaEstadoSplash(){
		
		Cursor cursor;
		String[] campos = {CriaBanco.SPLASH_ID, CriaBanco.SPLASH_ESTADO};
		
		db = banco.getReadableDatabase();
		cursor = db.query(CriaBanco.TABELA_SPLASH, campos, null, null, null, null, null, null);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		
		db.close();

		
		return cursor;
		
	}
	
	
	/**
	 * Updates only: with no row for this id nothing changes and nothing is reported, so the row
	 * must first be created with insereSplash. Writing _id with the same value leaves the key
	 * unchanged.
	 */
	public void alteraEstadoSplash(int id, int estado){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.SPLASH_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.SPLASH_ID, id);
		valores.put(CriaBanco.SPLASH_ESTADO, estado);
		db.update(CriaBanco.TABELA_SPLASH, valores, where, null);
		
		db.close();
		
	}
	
	/**
	 * update returns the number of changed rows, so a result below 1 means no rede row has this
	 * id.
	 */
	public String alteraRede(int id, int numero){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.REDE_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		
		valores.put(CriaBanco.REDE_NUMERO, numero);
		long res = db.update(CriaBanco.TABELA_REDE, valores, where, null);
		
		db.close();
		 
		if(res < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
		
		
	}
	
	public String alteraAberto(int id, int numero){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.ABERTO_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.ABERTO_NUMERO, numero);
		long res = db.update(CriaBanco.TABELA_ABERTO, valores, where, null);
		
		db.close();
		 
		if(res < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
		
		
	}
	
	public String alteraItem(int id, String nome){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.ITEM_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.ITEM_NOME, nome);
		long resultado = db.update(CriaBanco.TABELA_ITEM, valores, where, null);
		
		db.close();
		
		if(resultado < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
	}
	
	
	public String alteraReceita(int id, String nome){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.RECEITA_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.RECEITA_NOME, nome);
		
		long resultado = db.update(CriaBanco.TABELA_RECEITA, valores, where, null);
		
		if(resultado < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
		
	}

	/**
	 * Matches on the recipe and item pair and rewrites every line that has it; _id_item is set to
	 * the value it already holds, so only kg_por_animal really changes.
	 */
	public String alterarItemReceita(int id_receita, int id_item , double kg_animal){
		
		String where = CriaBanco.RECEITA_ITEM_RECEITA_ID + "=" + id_receita +
				" AND " + CriaBanco.RECEITA_ITEM_ITEM_ID + "=" + id_item;
		
		db = banco.getWritableDatabase();
			
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.RECEITA_ITEM_ITEM_ID, id_item);
		valores.put(CriaBanco.RECEITA_ITEM_KG_POR_ANIMAL, kg_animal);
		
		long resultado = db.update(CriaBanco.TABELA_RECEITA_ITEM, valores, where, null);
		
		if(resultado < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
		
	}
	
	public String alteraLote(int id, String nome, int animais){
		
		db = banco.getWritableDatabase();
		
		String where = CriaBanco.LOTE_ID + "="+ id;
		
		ContentValues valores = new ContentValues();
		valores.put(CriaBanco.LOTE_NOME, nome);
		valores.put(CriaBanco.LOTE_ANIMAIS, animais);
		
		long resultado = db.update(CriaBanco.TABELA_LOTE, valores, where, null);
		
		db.close();
		
		if(resultado < 1)
			return "Erro ao alterar registro!";
		else
			return "Registro alterado com sucesso!";
		
		
	}
	
	
	/**
	 * Removes only the item row; receita_item lines that point at it remain, and the inner join in
	 * pesquisaCriaReceita then skips them.
	 */
	public String deletaItem(int id)
	{
		
		String where = CriaBanco.ITEM_ID + "="+ id;
		
		db = banco.getReadableDatabase();
		long resultado = db.delete(CriaBanco.TABELA_ITEM, where, null);
		
		db.close();
		
		
		if(resultado < 1)
			return "Erro ao deletar registro!";
		else
			return "Registro deletado com sucesso!";
			
	}
	
	/**
	 * receita_item lines that refer to this recipe are not removed here.
	 */
	public String deletaReceita(int id)
	{
		
		String where = CriaBanco.RECEITA_ID + "="+ id;
		
		db = banco.getReadableDatabase();
		long resultado = db.delete(CriaBanco.TABELA_RECEITA, where, null);
		
		db.close();
		
		
		if(resultado < 1)
			return "Erro ao deletar registro!";
		else
			return "Registro deletado com sucesso!";
			
	}
	
	/**
	 * Takes the receita_item row's own _id, not a recipe id.
	 */
	public String deletaReceitaItem(int id)
	{
		String where = CriaBanco.RECEITA_ITEM_ID + "="+ id;
		
		db = banco.getReadableDatabase();
		long resultado = db.delete(CriaBanco.TABELA_RECEITA_ITEM, where, null);
		
		db.close();
		
		
		if(resultado < 1)
			return "Erro ao deletar registro!";
		else
			return "Registro deletado com sucesso!";
		
		
	}

	public String deletaLote(int id)
	{
		
		String where = CriaBanco.LOTE_ID + "="+ id;
		
		db = banco.getReadableDatabase();
		long resultado = db.delete(CriaBanco.TABELA_LOTE, where, null);
		
		db.close();
		
		
		if(resultado < 1)
			return "Erro ao deletar registro!";
		else
			return "Registro deletado com sucesso!";
			
	}
}
