/*
 * Table model for a stored search query, keyed by the query text and stamped with when it was last
 * used. Its natural order puts the most recently hit queries first.
 */
package com.seldefen.app.bean;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;

import java.util.Date;

/**
 * Desc: 查询数据表模型
 */
@Table
public class Query implements Comparable{
    @Column
    private Date lastHit;
    @Id
    private String query;

    public Query(){

    }

    public Query(String queryString,Date date) {
        this.query = queryString;
        this.lastHit = date;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Date getLastHit() {
        return lastHit;
    }

    public void setLastHit(Date lastHit) {
        this.lastHit = lastHit;
    }

    @Override
    public int compareTo(Object another) {
        Query anotherQuery=(Query)another;
        // The comparison is reversed, so a later lastHit sorts earlier. Both objects must be Query
        // instances with lastHit set.
        return anotherQuery.getLastHit().compareTo(this.getLastHit());
    }
}
