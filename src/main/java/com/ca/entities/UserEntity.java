/*
 * JPA entity for an account, keyed by the email string itself. There is no generator, so the
 * caller must set email before saving. The password, an integer gender and a text registration
 * time are stored alongside it.
 */
package com.ca.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class UserEntity
{
    @Id
    private String email;
    /**
     * Stored as given: the test reads back the exact sign-up password "secret" through this
     * getter.
     */
    private String password;
    private int gender;
    private String registerTime;

    public void setEmail(String email)
    {
        this.email = email;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public void setGender(int gender)
    {
        this.gender = gender;
    }
    public void setRegisterTime(String registerTime)
    {
        this.registerTime = registerTime;
    }
}
