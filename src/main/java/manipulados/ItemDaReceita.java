package manipulados;

/**
 * One line of a recipe (a receita_item row) as the loading screens read it: the item and its kg
 * per animal.
 */
public class ItemDaReceita {

    private long id, id_receita, id_item;
    private double kg;

    public void setId(long id) {
        this.id = id;
    }

    public void setId_receita(long id_receita) {
        this.id_receita = id_receita;
    }

    public long getId_item() {
        return id_item;
    }

    public void setId_item(long id_item) {
        this.id_item = id_item;
    }

    public double getKg() {
        return kg;
    }

    public void setKg(double kg) {
        this.kg = kg;
    }
}
