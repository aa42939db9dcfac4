package com.dorlabex.vampire.de.droid.a.a;

/** An inventory as IabHelper hands it on once the purchases in it were verified. */
public final class Owned {

    private Owned() {
    }

    public static Inventory inventory(Purchase... purchases) {
        Inventory inventory = new Inventory();
        for (Purchase purchase : purchases) {
            inventory.addPurchase(purchase);
        }
        return inventory;
    }
}
