package example;

import java.io.Serializable;

/**
 * A contact, the item of the in-memory destinations that ContactAssembler serves; its identity
 * is the id. Serializable, so a cluster can carry it to the peers.
 */
public class Contact implements Serializable
{
    /**
     * Zero means no id yet; the assembler's store gives such a contact the next free id.
     */
    private int id;
    private String name;
    private String phone;

    /**
     * Constructs an empty contact.
     */
    public Contact()
    {
    }

    /**
     * Constructs a contact with the given values.
     */
    public Contact(int id, String name, String phone)
    {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    /**
     * Returns the id.
     */
    public int getId()
    {
        return id;
    }

    /**
     * Sets the id.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the phone number.
     */
    public String getPhone()
    {
        return phone;
    }

    /**
     * Sets the phone number.
     */
    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * Returns a copy of this contact.
     */
    public Contact copy()
    {
        // Callers get a separate object, so changing the copy leaves this contact as it was.
        return new Contact(id, name, phone);
    }

    /**
     * Returns true if the other contact has the same id, name and phone number.
     */
    public boolean sameAs(Contact other)
    {
        // A null other gives false, so a contact that is no longer stored never matches.
        return other != null && other.id == id && equal(other.name, name) && equal(other.phone, phone);
    }

    private static boolean equal(Object a, Object b)
    {
        // Two null values count as equal, so a contact with no phone matches another with no
        // phone.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns the contact's values as text.
     */
    public String toString()
    {
        return "Contact(" + id + ", " + name + ", " + phone + ")";
    }
}
