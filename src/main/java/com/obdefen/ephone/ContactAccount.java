package com.obdefen.ephone;

/**
 * Plain data holder. id -1 means unassigned, and the arrays stay null until filled, so readers
 * must check for null.
 */
public class ContactAccount {
    
    /**unique id **/
    public int id = -1;
    /** the list id of the group */
    public int group = -1;
    /** the unique id of the contace in contact database*/
    public String contactid  = "";
    /** the first name of this contact object*/
    public String firstname = "";
    /** the last name of this contact object*/
    public String lastname = "";
    /** the name of this contact object*/ 
    public String displayname = "";
    /** the String array of phone infomation*/
    public String phonenum[] = null;
    /** the Integer array of phone info type*/
    public Integer phonetype[] = null;

    /** the String array of email info */
    public String email[] = null;
    /** the Integer array of email info type*/
    public Integer emailtype[] = null;

    /** flag whether the contact has a user photo */
    public int hasuserphoto = 0;
    /** the byte array of head photo*/
    public byte photo[] = null;
}
