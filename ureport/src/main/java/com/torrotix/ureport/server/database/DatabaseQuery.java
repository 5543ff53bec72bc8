/*
 * Builds and runs SQL for a report query over a data source, turning a tree of queries, dimension
 * columns, joins, criteria, grouping, ordering and paging into one parameterised SELECT whose rows
 * become a QueryResultList. Every generator method shares one DatabaseQueryState, which holds the
 * SQL buffer, a stack of path segments, a stack of join types and the table and column aliases
 * looked up by path. Query joins and multi-segment column paths are followed by pushing a segment
 * before the work and popping it after, so each method leaves the stack as it found it. Parameter
 * values, result columns and the generated SQL are each built by walking the same query, then its
 * joins, so that placeholders and column labels line up by position. The database type picks the
 * dialect for paging, concatenation and Derby casts.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.ColumnPair;
import com.torrotix.ureport.ConcatenatedQueryColumnPath;
import com.torrotix.ureport.ConstantQueryColumnPath;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.Join;
import com.torrotix.ureport.Named;
import com.torrotix.ureport.OrderBy;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.SimpleQueryColumnPath;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.criteria.Criteria;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.JoinType;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Query that runs against a relational database, where the query's own fact table is the root of
 * the FROM clause and the joins and dimensions hang off it.
 */
class DatabaseQuery extends Query {

    private final static Logger log = Logger.getLogger(DatabaseQuery.class);
    /**
     * Source of a fresh connection for each run; run closes that connection before returning.
     */
    private final DataSource dataSource;
    /**
     * Dialect switch: mysql and derby use LIMIT or OFFSET paging, sqlserver concatenates with +,
     * and any other type uses ROW_NUMBER paging and || concatenation.
     */
    private final DatabaseType databaseType;

    DatabaseQuery(Table table, DataSource dataSource, DatabaseType databaseType) {
        super(table);
        this.dataSource = dataSource;
        this.databaseType = databaseType;
    }

    /**
     * Runs an optional count query and then the main query on one connection, and copies every row
     * into the result as strings, one value per result column. Any SQLException is logged with the
     * main SQL and rethrown unchecked, and all resources are closed in every case.
     */
    @Override
    public QueryResultList run() {
        // SQL, parameters and result columns are all computed before a connection is taken, so a
        // generation error never opens a connection.
        QueryResultList results = new QueryResultList();

        String sql = generateSQL();
        List<TypedValue> typedValues = getTypedValues();
        List<QueryResultColumn> queryResultColumns = getQueryResultColumns();

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = dataSource.getConnection();

            // Paging needs the total row count as well as the page, so the count query runs first
            // with the same WHERE clause and therefore the same parameter list.
            if (isPaging()) {
                String countSql = generateCountSQL();
                log.trace("Query:\n" + countSql);
                statement = connection.prepareStatement(countSql);

                // JDBC parameter indexes start at 1, and the values are bound in the order
                // getTypedValues collected them, which is the order of the placeholders in the
                // WHERE clause.
                int i = 1;
                for (TypedValue typedValue : typedValues) {
                    statement.setObject(i++, typedValue.getValue(), typedValue.getType());
                    log.trace("Initializing counting query parameter: " + typedValue.getValue());
                }
                resultSet = statement.executeQuery();
                // A COUNT query returns exactly one row, so the first row holds the total.
                resultSet.next();

                int totalSize = resultSet.getInt(1);
                results.setTotalSize(totalSize);
                results.setPage(getPageNumber());
                results.setPageSize(getPageSize());
                // Only the count statement and its result set are closed here; passing null keeps
                // the connection open for the main query.
                closeQueryResources(null, statement, resultSet);
            }

            log.debug("Query:\n" + sql);
            long start = System.currentTimeMillis();

            // The three timings logged below cover preparing, binding and executing separately, so
            // slow steps can be told apart in the debug log.
            statement = connection.prepareStatement(sql);

            long duration = System.currentTimeMillis() - start;
            log.debug("Statement prepared in " + duration + " ms.");

            start = System.currentTimeMillis();
            int i = 1;
            for (TypedValue typedValue : typedValues) {
                statement.setObject(i++, typedValue.getValue(), typedValue.getType());
                log.trace("Initializing query parameter: " + typedValue.getValue());
            }

            duration = System.currentTimeMillis() - start;
            log.debug("Parameters set in " + duration + " ms.");

            start = System.currentTimeMillis();
            resultSet = statement.executeQuery();

            duration = System.currentTimeMillis() - start;
            log.debug("Query returned results in " + duration + " ms.");

            // The result gets its columns in the same order that the values are read below.
            for (QueryResultColumn queryColumn : queryResultColumns) {
                log.trace("Adding result column: " + queryColumn.getName());
                results.addColumn(queryColumn);
            }

            while (resultSet.next()) {
                QueryResult result = new QueryResult();

                // Each select column is labelled C_ plus its position, so the generated select
                // list must get its column aliases in the same order in which
                // getQueryResultColumns lists the result columns; position 0 is read from C_0,
                // position 1 from C_1, and so on.
                int columnIndex = 0;
                for (QueryResultColumn queryColumn : queryResultColumns) {
                    String value = resultSet.getString("C_" + columnIndex);
                    result.setValue(queryColumn, value);
                    columnIndex++;
                }

                results.add(result);
            }

        } catch (SQLException e) {
            // The SQL is logged here because the exception that is rethrown carries only the
            // driver's message.
            log.error("Error running query: " + sql);
            throw new RuntimeException(e);
        } finally {
            // Closes the main query's resources whether it succeeded or threw, including the
            // connection opened above.
            closeQueryResources(connection, statement, resultSet);
        }

        return results;
    }

    /**
     * Closes the result set, then the statement, then the connection, skipping any that are null.
     * Each close failure is only logged, so one failing close never stops the later ones from
     * running.
     */
    private void closeQueryResources(Connection connection, PreparedStatement statement,
            ResultSet resultSet) {

        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                log.error("Error closing result set after query", e);
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                log.error("Error closing statement after query", e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.error("Error closing connection after query", e);
            }
        }
    }

    /**
     * Assembles the main SELECT in SQL order, except that the FROM text is generated first into
     * the shared state, taken out with truncateSQL, and appended after the select list. Both parts
     * then work from the same state and its aliases.
     */
    String generateSQL() {
        DatabaseQueryState state = new DatabaseQueryState();
        defineFrom(state);
        String fromSQL = state.truncateSQL();
        defineSelect(state);
        state.sql.append(fromSQL);
        defineWhere(state);
        if (isGrouping()) {
            defineGroupBy(state);
        }
        // With ROW_NUMBER paging the ordering must follow the closing WHERE on UREPORT_RNUM, so
        // here it is only written when not paging or when the dialect pages with a trailing LIMIT
        // or OFFSET clause.
        if (!isPaging() || isMysqlOrDerby()) {
            defineOrderBy(state, true);
        }
        definePaging(state);
        // Orders the outer query by the column aliases of the wrapped inner select, since the row
        // window alone does not fix the order of the returned rows.
        if (isPaging() && !isMysqlOrDerby()) {
            defineOrderBy(state, true);
        }
        return state.sql.toString();
    }

    /**
     * Produces a query with a single COUNT column and the same FROM and WHERE as generateSQL, so
     * it takes the same parameters in the same order. Neither ordering nor paging is added.
     */
    String generateCountSQL() {
        DatabaseQueryState state = new DatabaseQueryState();
        defineFrom(state);
        String fromSQL = state.truncateSQL();
        if (isGrouping()) {
            // a grouped or DISTINCT query counts the rows that it returns
            state.sql.append("SELECT COUNT(*) AS COUNT FROM (SELECT ");
            addColumnsToSelect(this, state, true);
            state.sql.append(fromSQL);
            defineWhere(state);
            defineGroupBy(state);
            state.sql.append(") X");
        } else {
            // Without grouping each joined row is one result row, so counting the joined rows
            // directly gives the total.
            state.sql.append("SELECT COUNT(*) AS COUNT").append(fromSQL);
            defineWhere(state);
        }

        return state.sql.toString();
    }

    /**
     * Gathers the parameter values of the criteria of this query and then of each joined query,
     * recursively, matching the order in which addQueryCriteriaToWhere writes their placeholders.
     */
    List<TypedValue> getTypedValues() {
        List<TypedValue> typedValues = new ArrayList<TypedValue>();
        collectTypedValues(this, typedValues);
        return typedValues;
    }

    /**
     * A null alias marks the root query, whose result column names carry no join prefix.
     */
    List<QueryResultColumn> getQueryResultColumns() {
        List<QueryResultColumn> queryResultColumns = new ArrayList<QueryResultColumn>();
        collectQueryResultColumns(null, this, queryResultColumns);
        return queryResultColumns;
    }

    /**
     * Writes the SELECT keyword and the column list. For ROW_NUMBER paging it opens a derived
     * table, which definePaging later closes as X, and adds a row number column named
     * UREPORT_RNUM.
     */
    private void defineSelect(DatabaseQueryState state) {
        if (isPaging() && !isMysqlOrDerby()) {
            state.sql.append("SELECT * FROM (");
        }

        state.sql.append("SELECT ");
        addColumnsToSelect(this, state, true);

        if (isPaging() && !isMysqlOrDerby()) {
            // Inside OVER the ordering uses column expressions rather than select aliases, because
            // an alias defined in the same select list cannot be referenced there.
            state.sql.append(", ROW_NUMBER() OVER ( ");
            addQueryOrderingToOrderBy(state, this, true, false);
            state.sql.append(" ) UREPORT_RNUM");
        }
    }

    /**
     * Adds the select columns of one query and then of its joins. Each join's alias is pushed
     * while its columns are added, so their table and column aliases are looked up under that
     * join's path.
     */
    private void addColumnsToSelect(Query query, DatabaseQueryState state, boolean first) {
        Table factTable = query.getTable();
        String tableAlias = state.getTableAlias(state.getCurrentPathSegment());

        // With explicit query columns only those columns are selected; otherwise every column of
        // the table is selected, expanding dimensions.
        if (!query.isQueryingAllColumns()) {
            for (QueryColumnPath queryColumn : query.getQueryColumns()) {
                // A single DISTINCT column makes the whole select distinct, so the keyword is
                // written once, before the first column, and the loop stops at the first match.
                if (AggregateFunction.DISTINCT == queryColumn.getFunction()) {
                    state.sql.append("DISTINCT ");
                    break;
                }
            }
            first = addColumnsToSelect(tableAlias, query.getQueryColumns(), state, first);

            for (Join join : query.getJoins()) {
                Query joinedQuery = join.getJoinedQuery();

                state.pushPathSegment(join.getAlias());
                addColumnsToSelect(joinedQuery, state, first);
                state.popPathSegment();
            }
            return;
        }

        // Selecting all columns walks the table's columns, expanding each dimension into its own
        // columns.
        first = addColumnsToSelect(tableAlias, factTable, state, first);

        for (Join join : query.getJoins()) {
            Query joinedQuery = join.getJoinedQuery();

            state.pushPathSegment(join.getAlias());
            addColumnsToSelect(joinedQuery, state, first);
            state.popPathSegment();
        }
    }

    /**
     * Writes each query column with a comma before all but the first overall. The updated flag is
     * returned so that a caller can continue the same list.
     */
    private boolean addColumnsToSelect(String tableAlias, List<QueryColumnPath> queryColumns,
            DatabaseQueryState state, boolean first) {

        for (QueryColumnPath queryColumn : queryColumns) {
            if (!first) {
                state.sql.append(", ");
            }

            addColumnToSelect(queryColumn, state);

            first = false;
        }

        return first;
    }

    /**
     * Writes one select entry as the column expression, wrapped in any aggregate function,
     * followed by AS and the column alias.
     */
    private void addColumnToSelect(QueryColumnPath queryColumn, DatabaseQueryState state) {
        String columnDef = getColumnDef(queryColumn, state);
        String columnAlias = getColumnAlias(queryColumn, state);

        appendSQLWithGrouping(queryColumn, columnDef, columnAlias, state);
    }

    private void appendSQLWithGrouping(QueryColumnPath queryColumnPath, String columnDef,
            String columnAlias, DatabaseQueryState state) {

        appendAggregateFunction(queryColumnPath, columnDef, columnAlias, state);
        state.sql.append(" AS ").append(columnAlias);
    }

    /**
     * Writes the column expression wrapped in its function. COUNT_DISTINCT becomes COUNT(DISTINCT
     * ...), and DISTINCT writes the bare column because addColumnsToSelect already wrote the
     * keyword. Any other function wraps by name, so SUM on Derby gives SUM(CAST(t.X AS
     * DECIMAL(31,6))).
     */
    private void appendAggregateFunction(QueryColumnPath queryColumnPath, String columnDef,
            String columnAlias, DatabaseQueryState state) {

        if (DatabaseType.derby.equals(databaseType) && (AggregateFunction.SUM == queryColumnPath.getFunction()
                || AggregateFunction.AVG == queryColumnPath.getFunction())) {
            // Derby can not sum or average the VARCHAR columns
            columnDef = "CAST(" + columnDef + " AS DECIMAL(31,6))";
        }
        // The opening text and the closing parenthesis below test the same conditions, so the
        // parentheses always balance.
        if (queryColumnPath.hasFunction()) {
            if (AggregateFunction.COUNT_DISTINCT == queryColumnPath.getFunction()) {
                state.sql.append("COUNT(DISTINCT ");
            } else if (AggregateFunction.DISTINCT != queryColumnPath.getFunction()) {
                state.sql.append(queryColumnPath.getFunction().name() + "(");
            }
        }
        state.sql.append(columnDef);
        if (queryColumnPath.hasFunction() && AggregateFunction.DISTINCT != queryColumnPath.getFunction()) {
            state.sql.append(")");
        }
    }

    /**
     * Resolves a column path to an alias-qualified SQL expression. For a simple path, the table
     * alias is the one of the path without its last segment; for a path customer, name that is the
     * alias registered for customer, followed by the converted column name.
     */
    private String getColumnDef(QueryColumnPath queryColumn, DatabaseQueryState state) {
        String columnDef = null;
        if (queryColumn instanceof SimpleQueryColumnPath) {
            SimpleQueryColumnPath queryColumnPath = (SimpleQueryColumnPath) queryColumn;
            List<Named> namedPath = queryColumnPath.getNamedPath();
            // Every segment except the last leads to a table; the last one names the column.
            for (int i = 0; i < namedPath.size() - 1; i++) {
                state.pushPathSegment(namedPath.get(i).getName());
            }

            String tableAlias = state.getTableAlias(state.getCurrentPathSegment());
            Named column = namedPath.get(namedPath.size() - 1);
            // The column segment is pushed as well, so the pop loop below removes all segments and
            // leaves the state's path as it was before the call.
            state.pushPathSegment(namedPath.get(namedPath.size() - 1).getName());
            columnDef = tableAlias + "." + getSQLName(column.getName());

            for (int i = 0; i < namedPath.size(); i++) {
                state.popPathSegment();
            }
        } else if (queryColumn instanceof ConcatenatedQueryColumnPath) {
            ConcatenatedQueryColumnPath queryColumnPath = (ConcatenatedQueryColumnPath) queryColumn;
            columnDef = getConcatenatedQueryColumnPathSQLName(state, queryColumnPath);
        } else {
            throw new IllegalArgumentException(queryColumn.getClass()
                    + " not supported as a column.");
        }

        return columnDef;
    }

    /**
     * Column aliases are keyed by the full path including the column segment, so two columns with
     * the same name under different dimensions or joins get different aliases. A concatenation is
     * keyed by its SQL expression, which is how addQueryOrderingToOrderBy finds the same alias
     * again.
     */
    private String getColumnAlias(QueryColumnPath queryColumn, DatabaseQueryState state) {
        String columnAlias = null;
        if (queryColumn instanceof SimpleQueryColumnPath) {
            SimpleQueryColumnPath queryColumnPath = (SimpleQueryColumnPath) queryColumn;
            List<Named> namedPath = queryColumnPath.getNamedPath();
            for (int i = 0; i < namedPath.size() - 1; i++) {
                state.pushPathSegment(namedPath.get(i).getName());
            }

            state.pushPathSegment(namedPath.get(namedPath.size() - 1).getName());
            columnAlias = state.getColumnAlias(state.getCurrentPathSegment());

            for (int i = 0; i < namedPath.size(); i++) {
                state.popPathSegment();
            }
        } else if (queryColumn instanceof ConcatenatedQueryColumnPath) {
            String columnDef = getColumnDef(queryColumn, state);
            columnAlias = state.getColumnAlias(columnDef);
        } else {
            throw new IllegalArgumentException(queryColumn.getClass()
                    + " not supported as a column.");
        }

        return columnAlias;
    }

    /**
     * Expands one table into select entries, keying each column's alias by its path. A dimension
     * column is replaced by the columns of its dimension table under that dimension's table alias,
     * recursively, so only plain columns are selected.
     */
    private boolean addColumnsToSelect(String tableAlias, Table table, DatabaseQueryState state,
            boolean first) {

        for (Column column : table.getColumns()) {
            state.pushPathSegment(column.getName());

            String currentPath = state.getCurrentPathSegment();
            Dimension dimension = column.getDimension();
            // A dimension column selects nothing itself; its dimension's columns take its place
            // and share the comma flag.
            if (dimension != null) {
                String dimensionAlias = state.getTableAlias(currentPath);
                first = addColumnsToSelect(dimensionAlias, dimension, state, first);
            } else {

                // Entries after the first are separated by a comma and a line break.
                if (!first) {
                    state.sql.append(",\n ");
                }

                String columnAlias = state.getColumnAlias(currentPath);
                state.sql.append(tableAlias).append(".").append(getSQLName(column)).append(" AS ")
                        .append(columnAlias);

                first = false;
            }

            state.popPathSegment();
        }

        return first;
    }

    /**
     * Lists the result columns in the same order in which addColumnsToSelect writes the select
     * list: the query's own columns first, then those of each join, recursively, each join
     * prefixed with its alias.
     */
    void collectQueryResultColumns(String alias, Query query,
            List<QueryResultColumn> queryResultColumns) {
        Table factTable = query.getTable();
        if (query.isQueryingAllColumns()) {
            collectQueryResultColumns(alias, factTable, queryResultColumns);
        } else {
            collectQueryResultColumns(alias, query.getQueryColumns(), factTable, queryResultColumns);
        }

        for (Join join : query.getJoins()) {
            Query joinedQuery = join.getJoinedQuery();
            collectQueryResultColumns(join.getAlias(), joinedQuery, queryResultColumns);
        }
    }

    /**
     * Names each result column from its converted column path, prefixed with the converted join
     * alias and an underscore when inside a join, then wrapped in its function name. A non-blank
     * alias of the path replaces the whole name.
     */
    private void collectQueryResultColumns(String tableAlias, List<QueryColumnPath> queryColumns,
            Table table, List<QueryResultColumn> queryResultColumns) {
        for (QueryColumnPath queryColumnPath : queryColumns) {
            // For a path city in a join aliased shop with SUM, the name becomes SUM( followed by
            // the converted shop, an underscore and the converted city, then a closing
            // parenthesis.
            String name = SQLNameConverter.convert(queryColumnPath.getColumnPath());

            if (tableAlias != null) {
                name = SQLNameConverter.convert(tableAlias) + "_" + name;
            }

            if (queryColumnPath.hasFunction()) {
                name = queryColumnPath.getFunction().name() + "(" + name + ")";
            }
            if (!StringUtils.isBlank(queryColumnPath.getAlias())) {
                name = queryColumnPath.getAlias();
            }
            QueryResultColumn resultColumn = new QueryResultColumn(table, name);
            queryResultColumns.add(resultColumn);
        }
    }

    /**
     * Names every plain column of a table, recursing into dimensions. The name built so far
     * becomes the prefix of the dimension's columns, so nested dimension columns get
     * underscore-joined names.
     */
    private void collectQueryResultColumns(String tableAlias, Table table,
            List<QueryResultColumn> queryResultColumns) {
        for (Column column : table.getColumns()) {
            Dimension dimension = column.getDimension();
            String name = getSQLName(column);

            if (tableAlias != null) {
                name = SQLNameConverter.convert(tableAlias) + "_" + name;
            }

            if (dimension != null) {
                // The dimension column itself gets no result column, matching the select list,
                // which expands it in the same way.
                collectQueryResultColumns(name, dimension, queryResultColumns);
            } else {
                QueryResultColumn resultColumn = new QueryResultColumn(table, name);
                queryResultColumns.add(resultColumn);
            }
        }
    }

    /**
     * Writes the FROM clause, with the fact table under the alias of the current root path, then
     * its dimension joins, then the joins to other queries.
     */
    private void defineFrom(DatabaseQueryState state) {
        Table factTable = getTable();

        String tableAlias = state.getTableAlias(state.getCurrentPathSegment());
        state.sql.append(" \nFROM ").append(getSQLName(factTable)).append(" ").append(tableAlias)
                .append("\n");

        addDimensionJoinsToFrom(tableAlias, this, factTable, state);
        addQueryJoinsToFrom(tableAlias, this, state);
    }

    /**
     * Without query columns every dimension of the table is joined, because all columns are
     * selected; with query columns only the dimensions that those columns or the criteria reach
     * are joined.
     */
    private void addDimensionJoinsToFrom(String tableAlias, Query query, Table table,
            DatabaseQueryState state) {
        List<QueryColumnPath> queryColumns = query.getQueryColumns();

        if (queryColumns.isEmpty()) {
            addDimensionJoinsToFromWithNoQueryColumns(tableAlias, table, state, false);
        } else {
            addDimensionJoinsToFromWithQueryColumns(query, state);
        }
    }

    /**
     * Joins every dimension of the table, recursively, each on dimension.ID equal to the
     * referencing column.
     */
    private void addDimensionJoinsToFromWithNoQueryColumns(String tableAlias, Table table,
            DatabaseQueryState state, boolean joinedFromOptionalDimension) {

        for (Column column : table.getColumns()) {
            Dimension dimension = column.getDimension();
            if (dimension != null) {
                state.pushPathSegment(column.getName());

                String dimensionAlias = state.getTableAlias(state.getCurrentPathSegment());

                // A nullable column is outer-joined so that rows without a dimension are kept.
                // Once an outer join is used, the flag stays set for the rest of this loop and for
                // every deeper level, so no inner join follows an outer one.
                if (column.isNullable() || joinedFromOptionalDimension) {
                    state.sql.append(getSQLJoinType(JoinType.LEFT));
                    joinedFromOptionalDimension = true;
                } else {
                    // Otherwise the join type on top of the state's stack is used, which is the
                    // enclosing query join's type inside a joined query.
                    state.sql.append(getSQLJoinType(state.getJoinType()));
                }

                state.sql.append(getSQLName(dimension)).append(" ").append(dimensionAlias)
                        .append(" ON ").append(dimensionAlias).append(".ID").append(" = ")
                        .append(tableAlias).append(".").append(getSQLName(column)).append("\n");

                // The dimension's own dimensions join from the dimension's alias, under the
                // dimension's path.
                addDimensionJoinsToFromWithNoQueryColumns(dimensionAlias, dimension, state,
                        joinedFromOptionalDimension);

                state.popPathSegment();
            }
        }
    }

    /**
     * Collects the distinct table-to-dimension joins needed by the query columns and by the
     * columns the criteria use, then writes them in the order first met.
     */
    private void addDimensionJoinsToFromWithQueryColumns(Query query, DatabaseQueryState state) {
        List<TableJoin> joins = new ArrayList<TableJoin>();

        List<QueryColumnPath> queryColumnPaths = query.getQueryColumns();

        // The criteria columns are added to the same list as the select columns, so dimensions
        // used only in a WHERE are still joined.
        addCriteriaQueryColumnPaths(query, queryColumnPaths);

        for (QueryColumnPath path : queryColumnPaths) {
            if (path instanceof SimpleQueryColumnPath) {
                addDimensionJoinForQueryColumn(joins, (SimpleQueryColumnPath) path, state);
            } else if (path instanceof ConcatenatedQueryColumnPath) {
                ConcatenatedQueryColumnPath queryColumnPath = (ConcatenatedQueryColumnPath) path;
                // Only simple parts of a concatenation can reach a dimension; constant parts need
                // no join.
                for (QueryColumnPath subPath : queryColumnPath.getColumnPaths()) {
                    if (subPath instanceof SimpleQueryColumnPath) {
                        addDimensionJoinForQueryColumn(joins, (SimpleQueryColumnPath) subPath, state);
                    }
                }
            }
        }

        // As with the recursive variant, once a nullable column causes an outer join, every later
        // join in the list is outer-joined as well.
        boolean joinedFromOptionalDimension = false;
        for (TableJoin join : joins) {
            Column column = join.getColumn();
            Table to = join.getToTable();
            String fromAlias = state.getTableAlias(join.getFromPathSegment());
            String toAlias = state.getTableAlias(join.getToPathSegment());

            if (column.isNullable() || joinedFromOptionalDimension) {
                state.sql.append(getSQLJoinType(JoinType.LEFT));
                joinedFromOptionalDimension = true;
            } else {
                state.sql.append(getSQLJoinType(state.getJoinType()));
            }

            state.sql.append(getSQLName(to)).append(" ").append(toAlias).append(" ON ")
                    .append(toAlias).append(".ID").append(" = ").append(fromAlias).append(".")
                    .append(getSQLName(column)).append("\n");
        }
    }

    /**
     * Records one join for each step of a column path into a dimension, using the path segment
     * before and after the step to find the aliases later. Every segment except the last must be a
     * Column, because it is cast to one.
     */
    private void addDimensionJoinForQueryColumn(List<TableJoin> joins, SimpleQueryColumnPath path,
            DatabaseQueryState state) {

        List<Named> namedPath = path.getNamedPath();
        for (int i = 0; i < namedPath.size() - 1; i++) {
            // The segment before the push is the source table's path; the segment after it is the
            // dimension's path.
            String tablePathSegment = state.getCurrentPathSegment();
            Named named = namedPath.get(i);
            Column column = (Column) named;
            Table table = column.getTable();
            Dimension dimension = column.getDimension();
            state.pushPathSegment(column.getName());
            String dimensionPathSegment = state.getCurrentPathSegment();

            TableJoin join = new TableJoin(table, dimension, column, tablePathSegment,
                    dimensionPathSegment);

            // Two columns that share a path prefix need that join once, so an equal join already
            // in the list is skipped.
            if (!joins.contains(join)) {
                joins.add(join);
            }
        }

        // Only the segments pushed above are popped, leaving the path as it was on entry.
        for (int i = 0; i < namedPath.size() - 1; i++) {
            state.popPathSegment();
        }
    }

    /**
     * Adds the column path used by each comparison criterion to the given list. An OR adds both of
     * its sides to the criteria list, and the loop reaches them later, so nested ORs are flattened
     * too.
     */
    private void addCriteriaQueryColumnPaths(Query query, List<QueryColumnPath> queryColumnPaths) {
        List<Criteria> queryCriteria = query.getCriteria();

        // Indexed access with size read on every pass means that items added during the loop are
        // also visited, which an iterator would reject.
        for (int i = 0; i < queryCriteria.size(); i++) {
            Criteria criteria = queryCriteria.get(i);
            if (criteria instanceof OrCriteria) {
                // the columns of both sides need their dimensions joined too
                queryCriteria.add(((OrCriteria) criteria).getCriteria1());
                queryCriteria.add(((OrCriteria) criteria).getCriteria2());
            } else if (criteria instanceof EqualsCriteria) {
                EqualsCriteria equalsCriteria = (EqualsCriteria) criteria;
                queryColumnPaths.add(equalsCriteria.getQueryColumnPath());
            } else if (criteria instanceof LessThanCriteria) {
                LessThanCriteria lessThanCriteria = (LessThanCriteria) criteria;
                queryColumnPaths.add(lessThanCriteria.getQueryColumnPath());
            } else if (criteria instanceof GreaterThanCriteria) {
                GreaterThanCriteria greaterThanCriteria = (GreaterThanCriteria) criteria;
                queryColumnPaths.add(greaterThanCriteria.getQueryColumnPath());
            } else if (criteria instanceof LessThanOrEqualsCriteria) {
                LessThanOrEqualsCriteria lessThanOrEqualsCriteria = (LessThanOrEqualsCriteria) criteria;
                queryColumnPaths.add(lessThanOrEqualsCriteria.getQueryColumnPath());
            } else if (criteria instanceof GreaterThanOrEqualsCriteria) {
                GreaterThanOrEqualsCriteria greaterThanOrEqualsCriteria = (GreaterThanOrEqualsCriteria) criteria;
                queryColumnPaths.add(greaterThanOrEqualsCriteria.getQueryColumnPath());
            } else if (criteria instanceof InCriteria) {
                InCriteria inCriteria = (InCriteria) criteria;
                queryColumnPaths.add(inCriteria.getQueryColumnPath());
            } else if (criteria instanceof LikeCriteria) {
                LikeCriteria likeCriteria = (LikeCriteria) criteria;
                queryColumnPaths.add(likeCriteria.getQueryColumnPath());
            } else if (criteria instanceof NotLikeCriteria) {
                NotLikeCriteria notLikeCriteria = (NotLikeCriteria) criteria;
                queryColumnPaths.add(notLikeCriteria.getQueryColumnPath());
            } else if (criteria instanceof NotCriteria) {
                NotCriteria notCriteria = (NotCriteria) criteria;
                queryColumnPaths.add(notCriteria.getQueryColumnPath());
            } else if (criteria instanceof NotNullCriteria) {
                NotNullCriteria notNullCriteria = (NotNullCriteria) criteria;
                queryColumnPaths.add(notNullCriteria.getQueryColumnPath());
            } else if (criteria instanceof NullCriteria) {
                NullCriteria nullCriteria = (NullCriteria) criteria;
                queryColumnPaths.add(nullCriteria.getQueryColumnPath());
            }
        }
    }

    /**
     * Writes a join to each query joined to this one, recursively.
     */
    private void addQueryJoinsToFrom(String tableAlias, Query query, DatabaseQueryState state) {
        for (Join join : query.getJoins()) {
            addJoinToFrom(tableAlias, join, state);
        }
    }

    /**
     * Maps a JPA join type to SQL text; any type other than LEFT or RIGHT, including null, gives
     * an inner JOIN.
     */
    private String getSQLJoinType(JoinType joinType) {
        if (joinType == JoinType.LEFT) {
            return " LEFT OUTER JOIN ";
        } else if (joinType == JoinType.RIGHT) {
            return " RIGHT OUTER JOIN ";
        } else {
            return " JOIN ";
        }
    }

    /**
     * Writes one query join and everything beneath it, with the join's alias and join type pushed
     * for the whole time. Dimensions of the joined query then default to that join type and their
     * aliases fall under its path.
     */
    private void addJoinToFrom(String tableAlias, Join join, DatabaseQueryState state) {
        Query joinedQuery = join.getJoinedQuery();
        Table joinedFactTable = joinedQuery.getTable();

        state.pushPathSegment(join.getAlias());
        String joinedTableAlias = state.getTableAlias(state.getCurrentPathSegment());

        // Pushed before the dimension joins below so that non-nullable dimensions of a joined
        // query use this join type instead of an inner join.
        state.pushJoinType(join.getJoinType());
        state.sql.append(getSQLJoinType(state.getJoinType()));

        state.sql.append(getSQLName(joinedFactTable));
        state.sql.append(" ").append(joinedTableAlias);

        boolean first = true;
        // Each column pair compares the joined table's column with the parent's; the first pair
        // gets ON and the rest AND. With no pairs no ON clause is written.
        for (ColumnPair joinColumnPair : join.getJoinColumnPairs()) {
            state.sql.append(first ? " ON " : " AND ");
            first = false;
            Column column = joinColumnPair.getColumn1();
            Column joinedColumn = joinColumnPair.getColumn2();
            state.sql.append(joinedTableAlias).append(".")
                    .append(getSQLName(joinedColumn));
            state.sql.append(" = ").append(tableAlias).append(".").append(getSQLName(column));
        }

        state.sql.append("\n");

        // The joined query's dimensions join from the joined table's alias, just as the root's
        // join from the fact table.
        addDimensionJoinsToFrom(joinedTableAlias, joinedQuery, joinedFactTable, state);

        addQueryJoinsToFrom(joinedTableAlias, joinedQuery, state);

        // The pops undo the two pushes made above, in reverse order.
        state.popPathSegment();
        state.popJoinType();
    }

    /**
     * Writes WHERE before the first criterion and AND before each later one, across this query and
     * all joined queries.
     */
    private void defineWhere(DatabaseQueryState state) {
        addQueryCriteriaToWhere(this, state, true);
    }

    /**
     * Writes each criterion of the query, then recurses into joins with their alias pushed so
     * columns resolve to the joined tables. The flag is returned so that only the first criterion
     * in the whole tree gets WHERE.
     */
    private boolean addQueryCriteriaToWhere(Query query, DatabaseQueryState state, boolean first) {
        for (Criteria criteria : query.getCriteria()) {
            if (!first) {
                state.sql.append(" AND ");
            } else {
                state.sql.append(" WHERE ");
            }

            state.sql.append(getSQL(state, criteria)).append("\n");
            first = false;
        }

        // The criteria walk follows the join order of collectTypedValues, which keeps placeholders
        // and bound values in step.
        for (Join join : query.getJoins()) {
            state.pushPathSegment(join.getAlias());
            first = addQueryCriteriaToWhere(join.getJoinedQuery(), state, first);
            state.popPathSegment();
        }

        return first;
    }

    /**
     * Depth-first over the query and its joins, each criterion supplying its values for the query
     * it belongs to.
     */
    private void collectTypedValues(Query query, List<TypedValue> queryTypedValues) {
        for (Criteria criteria : query.getCriteria()) {
            queryTypedValues.addAll(criteria.getTypedValues(query));
        }

        for (Join join : query.getJoins()) {
            collectTypedValues(join.getJoinedQuery(), queryTypedValues);
        }
    }

    /**
     * Writes ORDER BY using the select aliases, which is valid for an outer query that selects
     * them by name.
     */
    private void defineOrderBy(DatabaseQueryState state, boolean useAliases) {
        addQueryOrderingToOrderBy(state, this, true, useAliases);
    }

    /**
     * Writes each ordering of the query, then of its joins, recursively, with ORDER BY before the
     * first and commas after. With aliases, a simple path uses the alias of its full path and a
     * concatenation the alias of its expression; without them, the column expression is written
     * with its aggregate function.
     */
    private boolean addQueryOrderingToOrderBy(DatabaseQueryState state, Query query, boolean first,
            boolean useAliases) {
        for (OrderBy orderBy : query.getOrdering()) {
            if (!first) {
                state.sql.append(", ");
            } else {
                state.sql.append(" ORDER BY ");
            }

            // Aliases are looked up with the same keys as in getColumnAlias, so each one matches a
            // select entry.
            if (useAliases) {
                QueryColumnPath queryColumn = orderBy.getQueryColumnPath();
                if (queryColumn instanceof SimpleQueryColumnPath) {
                    SimpleQueryColumnPath queryColumnPath = (SimpleQueryColumnPath) queryColumn;
                    List<Named> namedPath = queryColumnPath.getNamedPath();
                    for (int i = 0; i < namedPath.size() - 1; i++) {
                        state.pushPathSegment(namedPath.get(i).getName());
                    }

                    state.pushPathSegment(namedPath.get(namedPath.size() - 1).getName());
                    state.sql.append(state.getColumnAlias(state.getCurrentPathSegment()));
                    for (int i = 0; i < namedPath.size(); i++) {
                        state.popPathSegment();
                    }
                } else if (queryColumn instanceof ConcatenatedQueryColumnPath) {
                    ConcatenatedQueryColumnPath queryColumnPath = (ConcatenatedQueryColumnPath) queryColumn;
                    String columnDef = getConcatenatedQueryColumnPathSQLName(state, queryColumnPath);
                    state.sql.append(state.getColumnAlias(columnDef));
                }
            } else {
                // The expression form is the one used inside ROW_NUMBER() OVER, where select
                // aliases are not visible.
                QueryColumnPath orderByQueryColumnPath = orderBy.getQueryColumnPath();
                String columnDef = getColumnDef(orderByQueryColumnPath, state);
                appendAggregateFunction(orderByQueryColumnPath, columnDef, orderByQueryColumnPath.getAlias(), state);
            }

            // A null direction writes nothing, leaving the database's default order.
            OrderDirection direction = orderBy.getDirection();
            if (direction != null) {
                state.sql.append(" ").append(direction.name());
            }

            state.sql.append("\n");
            first = false;
        }

        for (Join join : query.getJoins()) {
            state.pushPathSegment(join.getAlias());
            first = addQueryOrderingToOrderBy(state, join.getJoinedQuery(), first, useAliases);
            state.popPathSegment();
        }

        return first;
    }

    /**
     * Writes GROUP BY over the grouping columns of this query and all joined queries.
     */
    private void defineGroupBy(DatabaseQueryState state) {
        addQueryGroupingToGroupBy(state, this, true);
    }

    /**
     * Groups by the table-qualified column expression rather than the select alias, and returns
     * the flag so only the first column in the tree gets GROUP BY.
     */
    private boolean addQueryGroupingToGroupBy(DatabaseQueryState state, Query query, boolean first) {
        for (QueryColumnPath column : query.getGroupingColumns()) {
            if (!first) {
                state.sql.append(", ");
            } else {
                state.sql.append(" GROUP BY ");
            }

            state.sql.append(getQueryColumnPathSQLName(state, column)).append("\n");
            first = false;
        }

        for (Join join : query.getJoins()) {
            state.pushPathSegment(join.getAlias());
            first = addQueryGroupingToGroupBy(state, join.getJoinedQuery(), first);
            state.popPathSegment();
        }

        return first;
    }

    /**
     * Appends the page window. Page numbers start at 1, so page 3 of size 20 gives firstEntry 40:
     * MySQL gets LIMIT 20 OFFSET 40, Derby gets OFFSET 40 ROWS FETCH FIRST 20 ROWS ONLY, and other
     * databases close the derived table and keep rows 41 to 60.
     */
    private void definePaging(DatabaseQueryState state) {
        if (isPaging()) {
            int firstEntry = (getPageNumber() - 1) * getPageSize();
            // ROW_NUMBER() rows are one based
            if (DatabaseType.mysql.equals(databaseType)) {
                state.sql.append(" LIMIT ").append(getPageSize()).append(" OFFSET ")
                        .append(firstEntry);
            } else if (DatabaseType.derby.equals(databaseType)) {
                state.sql.append(" OFFSET ").append(firstEntry).append(" ROWS ")
                .append("FETCH FIRST ").append(getPageSize()).append(" ROWS ONLY");
            } else {
                // lastEntry is inclusive, since BETWEEN keeps both ends.
                int lastEntry = firstEntry + getPageSize();
                state.sql.append(") X WHERE X.UREPORT_RNUM BETWEEN ").append(firstEntry + 1)
                        .append(" AND ").append(lastEntry);
            }
        }
    }

    /**
     * True for the two dialects that page with a trailing clause and therefore need no derived
     * table.
     */
    private boolean isMysqlOrDerby() {
        return DatabaseType.mysql.equals(databaseType) || DatabaseType.derby.equals(databaseType);
    }

    /**
     * All table and column names go through SQLNameConverter, so the SQL uses the converted form
     * and never the raw name.
     */
    private String getSQLName(Named named) {
        return getSQLName(named.getName());
    }

    private String getSQLName(String name) {
        return SQLNameConverter.convert(name);
    }

    /**
     * Resolves a path to its SQL expression for WHERE and GROUP BY; any path type other than
     * simple or concatenated is rejected.
     */
    private String getQueryColumnPathSQLName(DatabaseQueryState state,
            QueryColumnPath queryColumnPath) {

        if (queryColumnPath instanceof SimpleQueryColumnPath) {
            return getSimpleQueryColumnPathSQLName(state, (SimpleQueryColumnPath) queryColumnPath);
        } else if (queryColumnPath instanceof ConcatenatedQueryColumnPath) {
            return getConcatenatedQueryColumnPathSQLName(state,
                    (ConcatenatedQueryColumnPath) queryColumnPath);
        }
        throw new IllegalArgumentException(queryColumnPath.getClass() + " not supported");
    }

    /**
     * Qualifies the path's column with the table alias of the path minus its last segment. The
     * intermediate pushes only move the path, and the alias lookups on them return values that are
     * not used.
     */
    private String getSimpleQueryColumnPathSQLName(DatabaseQueryState state,
            SimpleQueryColumnPath queryColumnPath) {

        List<Named> namedPath = queryColumnPath.getNamedPath();
        for (int i = 0; i < namedPath.size() - 1; i++) {
            state.pushPathSegment(namedPath.get(i).getName());
            state.getTableAlias(state.getCurrentPathSegment());
        }

        String tableAlias = state.getTableAlias(state.getCurrentPathSegment());
        // The column comes from getColumn, not from the last named segment, which getColumnDef
        // uses instead.
        Column column = queryColumnPath.getColumn();
        String columnName = column.getName();

        for (int i = 0; i < namedPath.size() - 1; i++) {
            state.popPathSegment();
        }

        return tableAlias + "." + getSQLName(columnName);
    }

    /**
     * Builds one expression from the parts of a concatenation: simple parts become alias-qualified
     * columns and constants become quoted literals, so a constant O'Neil becomes 'O''Neil'. Parts
     * are joined by the dialect's operator; for parts a, ' - ' and b, SQL Server gives a + ' - ' +
     * b and MySQL gives CONCAT(a, ' - ', b).
     */
    private String getConcatenatedQueryColumnPathSQLName(DatabaseQueryState state,
            ConcatenatedQueryColumnPath queryColumnPath) {

        List<String> columnDefs = new ArrayList<String>();
        for (QueryColumnPath subPath : queryColumnPath.getColumnPaths()) {
            if (subPath instanceof SimpleQueryColumnPath) {
                SimpleQueryColumnPath simpleSubPath = (SimpleQueryColumnPath) subPath;
                List<Named> namedPath = simpleSubPath.getNamedPath();
                for (int i = 0; i < namedPath.size() - 1; i++) {
                    state.pushPathSegment(namedPath.get(i).getName());
                }

                String tableAlias = state.getTableAlias(state.getCurrentPathSegment());
                Named column = namedPath.get(namedPath.size() - 1);
                state.pushPathSegment(namedPath.get(namedPath.size() - 1).getName());
                String columnDef = tableAlias + "." + getSQLName(column.getName());
                columnDefs.add(columnDef);

                for (int i = 0; i < namedPath.size(); i++) {
                    state.popPathSegment();
                }
            } else if (subPath instanceof ConstantQueryColumnPath) {
                // escape quotes so the constant stays a single SQL literal
                columnDefs.add("'" + StringUtils.replace(subPath.getColumnPath(), "'", "''") + "'");
            } else {
                throw new IllegalArgumentException(subPath.getClass()
                        + " not supported as a concatenated column.");
            }
        }

        String result;

        // Other types, and Derby inside its cast, use the standard || operator.
        if (DatabaseType.sqlserver.equals(databaseType)) {
            result = StringUtils.join(columnDefs, " + ");
        } else if (DatabaseType.mysql.equals(databaseType)) {
            result = "CONCAT(" + StringUtils.join(columnDefs, ", ") + ")";
        } else if (DatabaseType.derby.equals(databaseType)) {
            // a Derby concatenation is a LONG VARCHAR, which can not be ordered or grouped
            result = "CAST(" + StringUtils.join(columnDefs, " || ") + " AS VARCHAR(32672))";
        } else {
            result = StringUtils.join(columnDefs, " || ");
        }

        return result;
    }

    /**
     * Turns one criterion into a predicate with a ? for each value, so values are always bound and
     * never written into the SQL. A criterion of any other type gives an empty string.
     */
    private String getSQL(DatabaseQueryState state, Criteria criteria) {
        StringBuilder sb = new StringBuilder();

        if (criteria instanceof EqualsCriteria) {
            EqualsCriteria equalsCriteria = (EqualsCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, equalsCriteria.getQueryColumnPath()))
                    .append(" = ?");
        } else if (criteria instanceof LessThanCriteria) {
            LessThanCriteria lessThanCriteria = (LessThanCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, lessThanCriteria.getQueryColumnPath()))
                    .append(" < ?");
        } else if (criteria instanceof GreaterThanCriteria) {
            GreaterThanCriteria greaterThanCriteria = (GreaterThanCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, greaterThanCriteria.getQueryColumnPath()))
                    .append(" > ?");
        } else if (criteria instanceof LessThanOrEqualsCriteria) {
            LessThanOrEqualsCriteria lessThanOrEqualsCriteria = (LessThanOrEqualsCriteria) criteria;
            sb.append(
                    getQueryColumnPathSQLName(state, lessThanOrEqualsCriteria.getQueryColumnPath()))
                    .append(" <= ?");
        } else if (criteria instanceof GreaterThanOrEqualsCriteria) {
            GreaterThanOrEqualsCriteria greaterThanOrEqualsCriteria = (GreaterThanOrEqualsCriteria) criteria;
            sb.append(
                    getQueryColumnPathSQLName(state,
                            greaterThanOrEqualsCriteria.getQueryColumnPath())).append(
                    " >= ?");
        } else if (criteria instanceof InCriteria) {
            InCriteria inCriteria = (InCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, inCriteria.getQueryColumnPath()))
                    .append(" IN (");

            // One placeholder per value, so three values give IN (?, ?, ?); with no values the
            // text is IN ().
            int numberOfValues = inCriteria.getValues().size();

            for (int i = 0; i < numberOfValues; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("?");
            }

            sb.append(")");
        } else if (criteria instanceof LikeCriteria) {
            LikeCriteria likeCriteria = (LikeCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, likeCriteria.getQueryColumnPath()))
                    .append(" LIKE ?");
        } else if (criteria instanceof NotLikeCriteria) {
            NotLikeCriteria notLikeCriteria = (NotLikeCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, notLikeCriteria.getQueryColumnPath()))
                    .append(" NOT LIKE ?");
        } else if (criteria instanceof NotCriteria) {
            NotCriteria notCriteria = (NotCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, notCriteria.getQueryColumnPath()))
                    .append(" != ?");
        } else if (criteria instanceof NotNullCriteria) {
            NotNullCriteria notNullCriteria = (NotNullCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, notNullCriteria.getQueryColumnPath()))
                    .append(" IS NOT NULL");
        } else if (criteria instanceof NullCriteria) {
            NullCriteria nullCriteria = (NullCriteria) criteria;
            sb.append(getQueryColumnPathSQLName(state, nullCriteria.getQueryColumnPath()))
                    .append(" IS NULL");
        } else if (criteria instanceof OrCriteria) {
            // Both sides are rendered recursively and the pair is parenthesised, so the OR does
            // not mix with the surrounding AND terms.
            OrCriteria orCriteria = (OrCriteria) criteria;
            Criteria criteria1 = orCriteria.getCriteria1();
            Criteria criteria2 = orCriteria.getCriteria2();
            sb.append("(").append(getSQL(state, criteria1)).append(" OR ").append(getSQL(state, criteria2)).append(")");
        }

        return sb.toString();
    }
}
