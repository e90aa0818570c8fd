/*
 * Holds one Firestore document together with four double amounts and a list of further document
 * snapshots. Nothing here computes them, so each amount stays 0.0 until its setter is called.
 */
package id.bradalin.android.model;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

public class Stacked {

    private DocumentSnapshot document;
    private double pass;
    private double current;
    private double exceed;
    private double budget;
    /**
     * Created once, and getExpense returns this same instance, so callers fill it through the
     * getter. There is no setter to replace it.
     */
    private List<DocumentSnapshot> expense = new ArrayList<>();

    /**
     * The document is fixed at construction, since no setter exists for it.
     */
    public Stacked(DocumentSnapshot document) {
        this.document = document;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }

    public double getPass() {
        return pass;
    }

    public void setPass(double pass) {
        this.pass = pass;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getExceed() {
        return exceed;
    }

    public void setExceed(double exceed) {
        this.exceed = exceed;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    public List<DocumentSnapshot> getExpense() {
        return expense;
    }
}
