/*
 * JPA entity for one stored chat message: a generated integer key, the text in data, sender and
 * recipient addresses in source and dest, and the send time kept as a string. It is filled only
 * through setters.
 */
package com.ca.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class MsgEntity
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private String data;
    private String dest;
    /**
     * The test counts rows by this column; since bob's address is new each run, exactly his one
     * message matches.
     */
    private String source;
    private String sendTime;

    public void setData(String data)
    {
        this.data = data;
    }
    public void setDest(String dest)
    {
        this.dest = dest;
    }
    public void setSource(String source)
    {
        this.source = source;
    }
    public void setSendTime(String sendTime)
    {
        this.sendTime = sendTime;
    }
}
