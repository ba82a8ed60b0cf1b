/*
 * Assembles an Elasticsearch bool query as a JSON string from clause fragments added to the public
 * lists. The like fragments are wrapped into one nested should group appended to must, and must,
 * must_not and should each become a comma-joined array. Paging, sort and the _source switch
 * follow. The score flag swaps the filter wrapper for a scored query and puts a _score descending
 * sort first.
 */
package com.dalvaza.distributed.query.es;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ES查询构造器的抽象类
 */
public abstract class AbstractESQueryBuilder {

    private static final String QUERY_HEADER = "query";
    private static final String FILTER_HEADER = "filter";
    private static Gson GSON = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    /**
     * Each entry must already be a complete JSON clause; build joins them with commas without
     * checking them.
     */
    public List<String> must = new ArrayList<>();
    public List<String> like = new ArrayList<>();
    public List<String> mustNot = new ArrayList<>();
    public List<String> should = new ArrayList<>();
    public List<String> sort = new ArrayList<>();
    private int from;
    private int size;
    private boolean scoreRequest = false;

    public AbstractESQueryBuilder(int from, int size) {
        this.from = from;
        this.size = size;
    }

    public String build() {
        return build(true);
    }

    /**
     * count is written as the _source value, so false returns hits without their documents; the
     * no-argument build passes true.
     */
    public String build(boolean count) {
        String header = FILTER_HEADER;
        if (scoreRequest) {
            header = QUERY_HEADER;
            // This and the like group below are added to the builder's own lists, so a second
            // build call on the same instance repeats them.
            sort.add(0, " {\"_score\": \"desc\"} ");
        }
        String query = "{\"" + header + "\": {\"bool\" : {";
        List<String> tmp = new ArrayList<>();
        if (like.size() > 0) {
            must.add("{\"bool\":{ \"should\":[" + Joiner.on(",").skipNulls().join(like) + "]}}");
        }
        if (must.size() > 0) {
            tmp.add("\"must\":[" + Joiner.on(",").skipNulls().join(must) + "]");
        }
        if (mustNot.size() > 0) {
            tmp.add("\"must_not\":[" + Joiner.on(",").skipNulls().join(mustNot) + "]");
        }
        if (should.size() > 0) {
            tmp.add("\"should\":[" + Joiner.on(",").skipNulls().join(should) + "]");
        }
        // With all lists empty the result holds an empty "bool" : {} object.
        if (tmp.size() > 0) {
            query += Joiner.on(",").skipNulls().join(tmp);
        }

        // With from 0, size 10 and count true this ends in "from": 0, "size":10, "sort" : [...],
        // "_source": true }.
        query += "}},\"from\": " + from + ", \"size\":" + size + ", \"sort\" : [" + Joiner.on(",").skipNulls().join(sort) + "],\t\"_source\": " + count + " }";
        return query;
    }

    /**
     * Returns the date in the shared pattern, without the JSON quotes: the generated clauses quote
     * it themselves.
     */
    public String dateFormater(Date date) {
        return GSON.toJson(date).replace("\"", "");
    }

    public String joinData(List<?> list) {
        // Nulls are skipped, so the list [a, null, b] gives "a b".
        return Joiner.on(" ").skipNulls().join(list);
    }

    public String toJson(List<?> list) {
        return GSON.toJson(list);
    }

    public void setScoreRequest(boolean scoreRequest) {
        this.scoreRequest = scoreRequest;
    }

}
