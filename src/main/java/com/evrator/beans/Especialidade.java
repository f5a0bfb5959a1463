/*
 * Represents an area node with an id, a name, optional child areas and its own theme items, so
 * areas form a tree. parseData builds two levels from com.evrator.data GrandeArea and
 * SubEspecialidade records. sizeAll counts items over the whole tree, while getAll gathers only
 * this node and its direct children. Equality and hashing use ID only.
 */
package com.evrator.beans;

import com.google.gson.annotations.SerializedName;
import com.evrator.data.GrandeArea;
import com.evrator.data.SubEspecialidade;

import java.io.Serializable;
import java.util.ArrayList;

public class Especialidade implements Serializable {
	private static final String FIELD_GRANDE_AREAS = "GrandeAreas";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_NOME = "Nome";
    
    @SerializedName(FIELD_ID)
    private long ID;
    @SerializedName(FIELD_NOME)
    private String Nome;
    /**
     * Gson maps the child list to the JSON key "GrandeAreas"; it stays null when that key is
     * absent.
     */
    @SerializedName(FIELD_GRANDE_AREAS)
    private ArrayList<Especialidade> SubEspecialidades;

    public ArrayList<Especialidade> getSubEspecialidades() {
        return SubEspecialidades;
    }

    public void setSubEspecialidades(ArrayList<Especialidade> SubEspecialidades) {
        this.SubEspecialidades = SubEspecialidades;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String Nome) {
        this.Nome = Nome;
    }

    /**
     * Starts empty rather than null, which sizeAll and getAll rely on; if setItems is given null,
     * both throw NullPointerException.
     */
    private ArrayList<ThemeListItem> items = new ArrayList<ThemeListItem>();

    public ArrayList<ThemeListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ThemeListItem> items) {
        this.items = items;
    }

    /**
     * Recursive total of own items plus each child's sizeAll at any depth; for example, 2 own
     * items, a child with 3 and a grandchild with 1 give 6.
     */
    public int sizeAll() {
        int c = items.size();
        if (SubEspecialidades != null) {
            for (int j = 0; j < SubEspecialidades.size(); j++) {
                Especialidade sub = SubEspecialidades.get(j);
                c += sub.sizeAll();
            }
        }
        return c;
    }

    /**
     * Returns a new list of this area's own items followed by each direct child's own items;
     * deeper levels are not included.
     */
    public ArrayList<ThemeListItem> getAll() {
        // Copies own items into a new list so the addAll calls below do not change this node's
        // items list.
        ArrayList<ThemeListItem> all = new ArrayList<ThemeListItem>(this.getItems());
        if (SubEspecialidades != null) {
            for (int j = 0; j < SubEspecialidades.size(); j++) {
                Especialidade item = SubEspecialidades.get(j);
                all.addAll(item.getItems());
            }
        }
        return all;
    }


    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Especialidade) {
        	Especialidade s = (Especialidade) o;
            return s.getID() == this.ID;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(ID).hashCode();
    }


    @Override
    public String toString() {
        return "iD = "+ID +", nome = "+Nome +", subEspecialidades = "+SubEspecialidades ;
    }

    
    /**
     * Creates one node per GrandeArea and one child per SubEspecialidade, parsing each id string
     * as long, so a non-numeric id throws NumberFormatException; a null input gives an empty list.
     * Children are set only when the sub-list is non-empty, so an area with an empty sub-list
     * keeps null children like one with none. No items are filled here.
     */
    public static ArrayList<Especialidade> parseData(ArrayList<GrandeArea> grandeAreas) {
		ArrayList<Especialidade> data = new ArrayList<Especialidade>();
		
		if(grandeAreas != null){

			for(GrandeArea grandeArea : grandeAreas){
				
				Especialidade esp = new Especialidade();
				esp.setNome(grandeArea.getNome());
				esp.setID(Long.parseLong(grandeArea.getId()));
				
				if(grandeArea.getSubEspecialidades() != null){
				
					ArrayList<Especialidade> sub = new ArrayList<Especialidade>();
					
					for(SubEspecialidade subEspecialidade: grandeArea.getSubEspecialidades()){
						
						Especialidade s = new Especialidade();
						s.setNome(subEspecialidade.getNome());
						s.setID(Long.parseLong(subEspecialidade.getId()));
						
						sub.add(s);
						
					}
					if(!sub.isEmpty()) esp.setSubEspecialidades(sub);
					
				}
				
				data.add(esp);
			}
		}
		
		return data;
	}

}
