package app.contacts.ui;

/**
 * Base of the list sources that show contacts' data (the call log lists build on it).
 */
public abstract class ContactsBase {
}
