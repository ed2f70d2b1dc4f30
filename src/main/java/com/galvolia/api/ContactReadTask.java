/*
 * Runnable whose run makes one read_contact call on Galvolia.getApi(), with a null user and fixed
 * arguments.
 */
package com.galvolia.api;

class ContactReadTask implements Runnable{
    public ContactReadTask() {
    }

    @Override
    public void run() {
        Galvolia.getApi().read_contact(null, 0, 0, 67108864L);

    }
}
