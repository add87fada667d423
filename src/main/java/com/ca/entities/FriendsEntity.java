/*
 * JPA entity for one friendship record: a database-generated integer key and two email strings.
 * Both addresses can be set, but only email2 has a getter.
 */
package com.ca.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class FriendsEntity
{
    /**
     * IDENTITY leaves the key to the database's auto-increment column, so the field stays 0 until
     * Hibernate inserts the row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private String email1;
    private String email2;

    public void setEmail1(String email1)
    {
        this.email1 = email1;
    }
    // read by new JSONObject(map) in Service.getFriendList as the key "email2"
    public String getEmail2()
    {
        return email2;
    }
    public void setEmail2(String email2)
    {
        this.email2 = email2;
    }
}
