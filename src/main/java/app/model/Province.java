/*
 * Holds a province as an int id, a name and its list of City objects.
 */
package app.model;

import java.util.ArrayList;

public class Province {
    private int id;
    private String name;
    private ArrayList<City> cities;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    /**
     * Keeps the caller's list rather than a copy, and getCities returns that same list.
     */
    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
