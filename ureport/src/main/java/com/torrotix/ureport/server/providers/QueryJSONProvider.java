/*
 * Converts report queries between JSON bodies and Query objects, as a JAX-RS provider for
 * application/json. Reading parses the UTF-8 body into a JSONObject, looks up the base table or
 * dimension through the UReportConfiguration singleton, asks it for a new Query, and then applies
 * the dimensions, joins, criteria, ordering, columns and pagination sections in turn. Writing
 * walks the same sections the other way and emits a key only for sections that hold something.
 * Joins and 'or' criteria nest, so both directions recurse: joined queries go back through toJSON
 * and toObject, and compound criteria through the single-criteria methods.
 */
package com.torrotix.ureport.server.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.ColumnPair;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.Join;
import com.torrotix.ureport.OrderBy;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.QueryDimension;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.criteria.ColumnMultiValueCriteria;
import com.torrotix.ureport.criteria.ColumnValueCriteria;
import com.torrotix.ureport.criteria.Criteria;
import com.torrotix.ureport.criteria.CriteriaFactory;
import com.torrotix.ureport.criteria.EqualsCriteria;
import com.torrotix.ureport.criteria.GreaterThanCriteria;
import com.torrotix.ureport.criteria.GreaterThanOrEqualsCriteria;
import com.torrotix.ureport.criteria.InCriteria;
import com.torrotix.ureport.criteria.LessThanCriteria;
import com.torrotix.ureport.criteria.LessThanOrEqualsCriteria;
import com.torrotix.ureport.criteria.LikeCriteria;
import com.torrotix.ureport.criteria.NotCriteria;
import com.torrotix.ureport.criteria.NotLikeCriteria;
import com.torrotix.ureport.criteria.NotNullCriteria;
import com.torrotix.ureport.criteria.NullCriteria;
import com.torrotix.ureport.criteria.OrCriteria;
import com.torrotix.ureport.criteria.ParameterInputType;
import com.torrotix.ureport.criteria.ParameterizedCriteriaFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.criteria.JoinType;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A class to serialize/deserialize query JSON to/from Java objects.
 */
@Provider
@Consumes({"application/json"})
@Produces({"application/json"})
public class QueryJSONProvider extends AbstractJSONProvider<Query> {
    // Only parsePagination writes to it, at debug level, to record the page size and number
    // applied to a query.
    private static final Logger log = Logger.getLogger(QueryJSONProvider.class);
    
    // Matches on the media type's type and subtype only, so parameters such as a charset do not
    // stop a match, and accepts Query or any subclass of it.
    public boolean isReadable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        return Query.class.isAssignableFrom(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }

    // Reads the whole entity stream as UTF-8 text before parsing, so the body must be a single
    // JSON object. Any lookup or parse failure raised as JSONException below is turned into an
    // IOException at this boundary.
    public Query readFrom(Class<Query> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject jsonQuery = new JSONObject(IO.readText(entityStream, "UTF-8"));
            return toObject(jsonQuery);
        }
        catch(JSONException e) {
            // The new IOException carries only the JSON error's text in its message, not the
            // exception itself.
            throw new IOException("Error reading query from input: " + e.toString());
        }
    }

    // Writing is allowed under exactly the same rule as reading, so any type that can be read can
    // also be written back.
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }

    // Builds the full JSON tree first and writes it only once it is complete, so a JSONException
    // during formatting leaves the stream untouched.
    public void writeTo(Query query, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders,
            OutputStream entityStream) throws IOException,
            WebApplicationException {
        try {
            JSONObject jsonQuery = toJSON(query);
            IO.writeText(entityStream, jsonQuery.toString(), "UTF-8");
        }
        catch(JSONException e) {
            throw new IOException("Error writing query to output: " + e.toString());
        }
    }
    
    // Produces the same layout toObject reads. A Dimension base is written under "dimension" and
    // any other table under "table", which steers the reader to the matching factory. Joined
    // queries come back through here recursively from formatJoins.
    public JSONObject toJSON(Query query) throws JSONException {
        JSONObject jsonQuery = new JSONObject();
        if (query.getTable() instanceof Dimension) {
            put(jsonQuery, "dimension", query.getTable().getName());
        }
        else {
            put(jsonQuery, "table", query.getTable().getName());
        }
        // Each format step adds its key only when it has content, so an empty query yields just
        // the table or dimension name.
        formatDimensions(jsonQuery, query);
        formatJoins(jsonQuery, query);
        formatCriteria(jsonQuery, query);
        formatOrdering(jsonQuery, query);
        formatQueryColumns(jsonQuery, query);
        formatPagination(jsonQuery, query);
        return jsonQuery;
    }

    // Resolves the base table, asks it for a fresh Query and then fills that query section by
    // section. When both "table" and "dimension" are given, "table" wins and "dimension" is
    // ignored. An unknown name, or neither key, ends the parse with a JSONException.
    public Query toObject(JSONObject jsonQuery) throws JSONException {
        String factTableName = getString(jsonQuery, "table");
        String dimensionName = getString(jsonQuery, "dimension");
        UReportConfiguration config = UReportConfiguration.getInstance();
        Table table;
        if (factTableName != null) {
            FactTableFactory factTableFactory = config.getFactTableFactory();
            table = factTableFactory.getFactTable(factTableName);
            if (table == null) {
                throw new JSONException("Table not found for '"+factTableName+"'");
            }
        }
        else if (dimensionName != null) {
            DimensionFactory dimensionFactory = config.getDimensionFactory();
            table = dimensionFactory.getDimension(dimensionName);
            if (table == null) {
                throw new JSONException("Dimension not found for '"+dimensionName+"'");
            }
        }
        else {
            throw new JSONException("A 'table' or 'dimension' must be defined for a query.");
        }
        // The query comes from the resolved table, so every later column lookup by name is made
        // against that table.
        Query query = table.createQuery();
        
        // Fixed order: joins are registered on the query before criteria, ordering and column
        // entries are added to it by name, and pagination comes last.
        parseDimensions(jsonQuery, query);
        parseJoins(jsonQuery, query);
        parseCriteria(jsonQuery, query);
        parseOrdering(jsonQuery, query);
        parseQueryColumns(jsonQuery, query);
        parsePagination(jsonQuery, query);
        
        return query;
    }
    // Writes each dimension as its column name plus an alias only when one is set. If there are no
    // dimensions, no "dimensions" key is written at all.
    private void formatDimensions(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonDimensions = new JSONArray();
        for (QueryDimension dimension : query.getQueryDimensions()) {
            JSONObject jsonDimension = new JSONObject();
            put(jsonDimension, "column", dimension.getColumn().getName());
            if (dimension.getAlias() != null) {
                put(jsonDimension, "alias", dimension.getAlias());
            }
            jsonDimensions.put(jsonDimension);
        }
        if (jsonDimensions.length() > 0) {
            jsonQuery.put("dimensions", jsonDimensions);
        }
    }
    
    // Each entry needs a "column" naming a column of the query's base table, or a JSONException is
    // thrown. A missing alias defaults to the column name, so {"column":"region"} is added with
    // alias "region". A dimension written without an alias therefore reads back with one equal to
    // its column.
    private void parseDimensions(JSONObject jsonQuery, Query query) throws JSONException {
        if (jsonQuery.has("dimensions")) {
            Table factTable = query.getTable();
            JSONArray jsonDimensions = jsonQuery.getJSONArray("dimensions");
            for (int i=0; i<jsonDimensions.length(); i++) {
                JSONObject jsonDimension = jsonDimensions.getJSONObject(i);
                String columnName = jsonDimension.getString("column");
                String alias = jsonDimension.optString("alias", columnName);
                Column column = factTable.getColumnByName(columnName);
                if (column == null) {
                    throw new JSONException("Dimension column name '"+columnName+"' does not exist on table '"+factTable.getName()+"'");
                }
                query.addDimension(column, alias);
            }
        }
    }
    // Writes one object per join: alias, local column, the joined query rendered recursively, the
    // column on the joined side, and the join type's enum name. Only the first column pair of each
    // join is written, matching the single-pair form that parseJoins builds.
    private void formatJoins(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonJoins = new JSONArray();
        for (Join join : query.getJoins()) {
            JSONObject jsonJoin = new JSONObject();
            put(jsonJoin, "alias", join.getAlias());
            // column1 is written as the local "column" and column2 as "join_query_column", the
            // order parseJoins expects.
            ColumnPair joinColumnPair = join.getJoinColumnPairs().get(0);
            put(jsonJoin, "column", joinColumnPair.getColumn1().getName());
            JSONObject jsonJoinedQuery = toJSON(join.getJoinedQuery());
            put(jsonJoin, "query", jsonJoinedQuery);
            put(jsonJoin, "join_query_column", joinColumnPair.getColumn2().getName());
            put(jsonJoin, "type", join.getJoinType().name());
            jsonJoins.put(jsonJoin);
        }
        if (jsonJoins.length() > 0) {
            put(jsonQuery, "joins", jsonJoins);
        }
    }
    // For each join, checks the alias, resolves the join type, finds the local column on the base
    // table, parses the nested query, finds the joined column on that query's table, and then
    // registers the join. Any lookup that fails throws a JSONException naming the column and
    // table.
    private void parseJoins(JSONObject jsonQuery, Query query) throws JSONException {
        if (jsonQuery.has("joins")) {
            Table factTable = query.getTable();
            JSONArray jsonJoins = jsonQuery.getJSONArray("joins");
            for (int i=0;i<jsonJoins.length();i++) {
                JSONObject jsonJoin = jsonJoins.getJSONObject(i);
                String alias = getString(jsonJoin,"alias");
                // Blank counts as missing, so an alias of spaces is rejected just like an absent
                // one.
                if (StringUtils.isBlank(alias)) {
                    throw new JSONException("Join alias required.");
                }
                String type = getString(jsonJoin, "type");
                // An absent type defaults to INNER. A given type must match a JoinType constant
                // name exactly, case included, so "left" fails with an IllegalArgumentException
                // from valueOf rather than a JSONException.
                JoinType joinType = type==null ? JoinType.INNER : JoinType.valueOf(type);
                String columnName = jsonJoin.getString("column");
                Column column = factTable.getColumnByName(columnName);
                if (column == null) {
                    throw new JSONException("Join column named '"+columnName+"' not found on table '"+factTable.getName()+"'");
                }
                JSONObject jsonJoinQuery = jsonJoin.getJSONObject("query");
                // The nested query goes through the full toObject path, so it needs its own
                // "table" or "dimension" and may carry its own joins, criteria and paging.
                Query joinQuery = toObject(jsonJoinQuery);
                Table joinFactTable = joinQuery.getTable();
                String joinQueryColumnName = jsonJoin.getString("join_query_column");
                // This column is looked up on the joined query's table, not on the outer query's
                // table.
                Column joinQueryColumn = joinFactTable.getColumnByName(joinQueryColumnName);
                if (joinQueryColumn == null) {
                    throw new JSONException("Join column named '"+joinQueryColumnName+"' not found on table '"+joinFactTable.getName()+"'");
                }
                query.join(alias, column, joinQuery, joinQueryColumn, joinType);
            }
        }
    }
    
    // Writes each selected column as its column path, with an alias and aggregate function only
    // when set. The function is written by its toString, which parseQueryColumns reads back
    // case-insensitively.
    private void formatQueryColumns(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonColumns = new JSONArray();
        for (QueryColumnPath queryColumn : query.getQueryColumns()) {
            JSONObject jsonColumn = new JSONObject();
            put(jsonColumn, "name", queryColumn.getColumnPath());
            if (queryColumn.getAlias() != null) {
                put(jsonColumn, "alias", queryColumn.getAlias());
            }
            if (queryColumn.hasFunction()) {
                put(jsonColumn, "function", queryColumn.getFunction().toString());
            }
            jsonColumns.put(jsonColumn);
        }
        if (jsonColumns.length() > 0) {
            put(jsonQuery, "columns", jsonColumns);
        }
    }
    
    // A missing or non-array "columns" value is skipped. Each entry needs a "name", and alias and
    // function are optional. Columns are added in array order through addQueryColumn, which
    // returns the path object that the alias is then set on.
    private void parseQueryColumns(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonColumns = jsonQuery.optJSONArray("columns");
        if (jsonColumns != null) {
            for (int i=0;i<jsonColumns.length();i++) {
                JSONObject jsonColumn = jsonColumns.getJSONObject(i);
                String name = jsonColumn.getString("name");
                String alias = jsonColumn.optString("alias", null);
                String functionName = jsonColumn.optString("function", null);
                AggregateFunction function = null;
                if (functionName != null) {
                    try {
                        // The name is upper-cased before the enum lookup, so "sum" and "SUM"
                        // resolve to the same constant.
                        function = AggregateFunction.valueOf(functionName.toUpperCase());
                    }
                    catch (IllegalArgumentException e) {
                        // An unknown function is reported as an IllegalArgumentException listing
                        // every allowed constant. It is not a JSONException, so readFrom does not
                        // turn it into an IOException.
                        throw new IllegalArgumentException("Aggregate function '"+functionName+"' not recognized. Allowed values: "+ Arrays.toString(AggregateFunction.values()));
                    }
                }
                QueryColumnPath queryColumnPath = query.addQueryColumn(name, function);
                if (alias != null) {
                    queryColumnPath.setAlias(alias);
                }
            }
        }
    }
    
    // Formats each top-level criterion in the query's order. Nested 'or' branches are handled
    // inside formatSingleCriteria, and an empty list leaves out the "criteria" key.
    private void formatCriteria(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonCriteria = new JSONArray();
        for (Criteria criteria : query.getCriteria()) {
            jsonCriteria.put(formatSingleCriteria(criteria));
        }
        if (jsonCriteria.length() > 0) {
            put(jsonQuery, "criteria", jsonCriteria);
        }
    }
    
    // Each array entry becomes one top-level criterion added to the query in order. A missing or
    // non-array "criteria" value adds nothing.
    private void parseCriteria(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonCriteria = jsonQuery.optJSONArray("criteria");
        if (jsonCriteria != null) {
            for (int i=0;i<jsonCriteria.length();i++) {
                JSONObject jsonSingleCriteria = jsonCriteria.getJSONObject(i);
                Criteria criteria = parseSingleCriteria(jsonSingleCriteria, query);
                query.addCriteria(criteria);
            }
        }
    }
    
    // Turns one criterion into an object with a "type" tag, a column path, and a "value" or
    // "values" where the criterion has them. 'or' nodes recurse into "criteria1" and "criteria2".
    // The instanceof checks run top to bottom and the first match picks the tag, so a subclass
    // would need to be tested before its parent class. An unmatched class throws a JSONException.
    @SuppressWarnings("unchecked")
    private JSONObject formatSingleCriteria(Criteria criteria) throws JSONException {
        JSONObject jsonCriteria = new JSONObject();
        
        if (criteria instanceof EqualsCriteria) {
            EqualsCriteria equalsCriteria = (EqualsCriteria) criteria;
            put(jsonCriteria, "type", "equals");
            put(jsonCriteria, "column", equalsCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", equalsCriteria.getValue());
        }
        else if (criteria instanceof InCriteria) {
            InCriteria inCriteria = (InCriteria) criteria;
            put(jsonCriteria, "type", "in");
            put(jsonCriteria, "column", inCriteria.getQueryColumnPath().getColumnPath());
            JSONArray jsonValues = new JSONArray();
            for (Object value : inCriteria.getValues()) {
                jsonValues.put(value);
            }
            put(jsonCriteria, "values", jsonValues);
        }
        else if (criteria instanceof NullCriteria) {
            NullCriteria nullCriteria = (NullCriteria) criteria;
            put(jsonCriteria, "type", "is_null");
            put(jsonCriteria, "column", nullCriteria.getQueryColumnPath().getColumnPath());
        }
        else if (criteria instanceof LikeCriteria) {
            LikeCriteria likeCriteria = (LikeCriteria) criteria;
            put(jsonCriteria, "type", "like");
            put(jsonCriteria, "column", likeCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", likeCriteria.getValue());
        }
        else if (criteria instanceof NotLikeCriteria) {
            NotLikeCriteria notLikeCriteria = (NotLikeCriteria) criteria;
            put(jsonCriteria, "type", "not_like");
            put(jsonCriteria, "column", notLikeCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", notLikeCriteria.getValue());
        }
        else if (criteria instanceof NotCriteria) {
            NotCriteria notCriteria = (NotCriteria) criteria;
            put(jsonCriteria, "type", "not");
            put(jsonCriteria, "column", notCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", notCriteria.getValue());
        }
        else if (criteria instanceof GreaterThanCriteria) {
            GreaterThanCriteria greaterThanCriteria = (GreaterThanCriteria) criteria;
            put(jsonCriteria, "type", ">");
            put(jsonCriteria, "column", greaterThanCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", greaterThanCriteria.getValue());
        }
        else if (criteria instanceof GreaterThanOrEqualsCriteria) {
            GreaterThanOrEqualsCriteria greaterThanOrEqualsCriteria = (GreaterThanOrEqualsCriteria) criteria;
            put(jsonCriteria, "type", ">=");
            put(jsonCriteria, "column", greaterThanOrEqualsCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", greaterThanOrEqualsCriteria.getValue());
        }
        else if (criteria instanceof LessThanCriteria) {
            LessThanCriteria lessThanCriteria = (LessThanCriteria) criteria;
            put(jsonCriteria, "type", "<");
            put(jsonCriteria, "column", lessThanCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", lessThanCriteria.getValue());
        }
        else if (criteria instanceof LessThanOrEqualsCriteria) {
            LessThanOrEqualsCriteria lessThanOrEqualsCriteria = (LessThanOrEqualsCriteria) criteria;
            put(jsonCriteria, "type", "<=");
            put(jsonCriteria, "column", lessThanOrEqualsCriteria.getQueryColumnPath().getColumnPath());
            put(jsonCriteria, "value", lessThanOrEqualsCriteria.getValue());
        }
        else if (criteria instanceof NotNullCriteria) {
            NotNullCriteria notNullCriteria = (NotNullCriteria) criteria;
            put(jsonCriteria, "type", "not_null");
            put(jsonCriteria, "column", notNullCriteria.getQueryColumnPath().getColumnPath());
        }
        else if (criteria instanceof OrCriteria) {
            // Both branches are formatted recursively, so 'or' nodes can nest to any depth.
            OrCriteria orCriteria = (OrCriteria) criteria;
            put(jsonCriteria, "type", "or");
            put(jsonCriteria, "criteria1", formatSingleCriteria(orCriteria.getCriteria1()));
            put(jsonCriteria, "criteria2", formatSingleCriteria(orCriteria.getCriteria2()));
        }
        else {
            throw new JSONException("Unsupported criteria class '"+criteria.getClass()+"'");
        }
        
        // include parameterized information in output
        if (criteria instanceof ColumnValueCriteria) {
            ColumnValueCriteria columnValueCriteria = (ColumnValueCriteria) criteria;
            if (columnValueCriteria.getParameterInputType() != null) {
                put(jsonCriteria, "paramName", columnValueCriteria.getParameterName());
                put(jsonCriteria, "paramType", columnValueCriteria.getParameterInputType().toString().toLowerCase());
            }
        }
        else if (criteria instanceof ColumnMultiValueCriteria) {
            ColumnMultiValueCriteria columnMultiValueCriteria = (ColumnMultiValueCriteria) criteria;
            if (columnMultiValueCriteria.getParameterInputType() != null) {
                put(jsonCriteria, "paramName", columnMultiValueCriteria.getParameterName());
                put(jsonCriteria, "paramType", columnMultiValueCriteria.getParameterInputType().toString().toLowerCase());
            }
        }
        
        return jsonCriteria;
    }
    
    // Reads the "type" tag and builds the matching criterion against the given query. Every tag
    // except the null checks and 'or' takes a "column", and most also take a single "value". When
    // "paramName" is non-blank, "paramType" becomes required; both are passed to the parameterized
    // factories, while is_null, not_null and 'or' ignore them. An unknown tag throws a
    // JSONException.
    private Criteria parseSingleCriteria(JSONObject jsonCriteria, Query query) throws JSONException {
        Criteria criteria = null;
        
        String type = jsonCriteria.getString("type");
        String parameterName = getString(jsonCriteria, "paramName");
        ParameterInputType parameterInputType = null;
        if (!StringUtils.isBlank(parameterName)) {
            // getString throws a JSONException if "paramType" is missing here, and an unknown type
            // name fails in valueOf with an IllegalArgumentException.
            parameterInputType = ParameterInputType.valueOf(jsonCriteria.getString("paramType").toUpperCase());
        }
          
        if ("equals".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.equals(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("in".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            // A missing "values" key yields an empty list, not an error.
            List<Object> values = parseValues(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.in(query, columnName, values, parameterName, parameterInputType);
        }
        else if ("is_null".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            criteria = CriteriaFactory.isNull(query, columnName);
        }
        else if ("like".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.like(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("not_like".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.notLike(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("not".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.not(query, columnName, value, parameterName, parameterInputType);
        }
        else if (">".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.greaterThan(query, columnName, value, parameterName, parameterInputType);
        }
        else if (">=".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.greaterThanOrEquals(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("<".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.lessThan(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("<=".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            String value = parseValue(jsonCriteria);
            criteria = ParameterizedCriteriaFactory.lessThanOrEquals(query, columnName, value, parameterName, parameterInputType);
        }
        else if ("not_null".equals(type)) {
            String columnName = jsonCriteria.getString("column");
            criteria = CriteriaFactory.notNull(query, columnName);
        }
        else if ("or".equals(type)) {
            JSONObject jsonCriteria1 = jsonCriteria.getJSONObject("criteria1");
            JSONObject jsonCriteria2 = jsonCriteria.getJSONObject("criteria2");
            // Both branches are parsed recursively against the same query, so their columns are
            // resolved on the same base table and joins as the outer criterion.
            Criteria criteria1 = parseSingleCriteria(jsonCriteria1, query);
            Criteria criteria2 = parseSingleCriteria(jsonCriteria2, query);
            criteria = CriteriaFactory.or(criteria1, criteria2);
        }
        else {
            throw new JSONException("Unsupported criteria type '"+type+"'");
        }
        return criteria;
    }
    
    // Collects every array element through getString, so the list holds strings in array order.
    // Without a "values" key the list is empty, and the in criterion then receives no values.
    private List<Object> parseValues(JSONObject jsonCriteria) throws JSONException {
        List<Object> values = new ArrayList<Object>();
        if (jsonCriteria.has("values")) {
            JSONArray jsonValues = jsonCriteria.getJSONArray("values");
            for (int i=0;i<jsonValues.length();i++) {
                values.add(jsonValues.getString(i));
            }
        }
        
        return values;
    }
    
    // Reads the single "value" field through the inherited getString helper, the same one used to
    // read optional fields such as "table" and "paramName".
    private String parseValue(JSONObject jsonCriteria) throws JSONException {
        return getString(jsonCriteria, "value");
    }
    
    // Writes each ordering as a column path and the direction's toString. An empty ordering leaves
    // out "order_by".
    private void formatOrdering(JSONObject jsonQuery, Query query) throws JSONException {
        JSONArray jsonOrdering = new JSONArray();
        for (OrderBy orderBy : query.getOrdering()) {
            JSONObject jsonOrderBy = new JSONObject();
            put(jsonOrderBy, "column", orderBy.getQueryColumnPath().getColumnPath());
            put(jsonOrderBy, "direction", orderBy.getDirection().toString());
            jsonOrdering.put(jsonOrderBy);
        }
        if (jsonOrdering.length() > 0) {
            put(jsonQuery, "order_by", jsonOrdering);
        }
    }
    
    // Adds orderings in array order, so the first entry is the primary sort key. Each one needs a
    // "column", which is handed to query.orderBy by name.
    private void parseOrdering(JSONObject jsonQuery, Query query) throws JSONException {
        if (jsonQuery.has("order_by")) {
            JSONArray jsonOrdering = jsonQuery.getJSONArray("order_by");
            for (int i=0; i<jsonOrdering.length(); i++) {
                JSONObject jsonOrderBy = jsonOrdering.getJSONObject(i);
                String columnName = jsonOrderBy.getString("column");
                OrderDirection direction = parseOrderDirection(jsonOrderBy);
                query.orderBy(columnName, direction);
            }
        }
    }
    
    // Without "direction" the order is ASC. A given direction must match an OrderDirection
    // constant name exactly, case included, or valueOf throws an IllegalArgumentException.
    private OrderDirection parseOrderDirection(JSONObject json) throws JSONException {
        return json.has("direction") ? OrderDirection.valueOf(json.getString("direction"))
                : OrderDirection.ASC;
    }
    
    // Page fields are written only while the query is paging, so a non-paged query carries neither
    // key.
    private void formatPagination(JSONObject jsonQuery, Query query) throws JSONException {
        if (query.isPaging()) {
            put(jsonQuery, "page_size", query.getPageSize());
            put(jsonQuery, "page_number", query.getPageNumber());
        }
    }
    
    // Paging is turned on only by "page_size". A "page_number" without it is ignored, and a
    // missing page number means 0, so {"page_size":25} sets size 25 on page 0. Both values must be
    // JSON integers or getInt throws a JSONException.
    private void parsePagination(JSONObject jsonQuery, Query query) throws JSONException {
        if (jsonQuery.has("page_size")) {
            int pageSize = jsonQuery.getInt("page_size");
            int pageNumber = jsonQuery.has("page_number")
                    ? jsonQuery.getInt("page_number")
                    : 0;
            log.debug("Setting pagination: size("+pageSize+"), number("+pageNumber+")");
            query.setPagination(pageSize, pageNumber);
        }
    }
}
