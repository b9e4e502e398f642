/*
 * Contract of the config spec service. It picks the iterations a config spec selects for one
 * master or for a result of masters, under one spec or an ordered list. It runs a query of
 * iterations under a spec, and it finds the config spec in effect for an iteration, a navigation
 * context or a class, with or without a container.
 */
package wt.vc.config;

import java.util.List;

import wt.fc.QueryResult;
import wt.filter.NavCriteriaContext;
import wt.inf.container.WTContainerRef;
import wt.pom.PersistenceException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * The config spec service: the iterations of masters that a config spec selects, and the config
 * spec in effect for an object or a type.
 */
public interface ConfigService {

    public QueryResult filteredIterationsOf(Mastered master, ConfigSpec spec) throws WTException, PersistenceException;

    public QueryResult filteredIterationsOf(QueryResult masters, ConfigSpec spec) throws WTException, PersistenceException;

    public <T extends ConfigSpec> QueryResult filteredIterationsOf(Mastered master, List<T> orderedSpecs)
            throws WTException, PersistenceException;

    public <T extends ConfigSpec> QueryResult filteredIterationsOf(QueryResult masters, List<T> orderedSpecs)
            throws WTException, PersistenceException;

    public QueryResult queryIterations(QuerySpec query, ConfigSpec spec) throws WTException, PersistenceException;

    public QueryResult queryIterations(QuerySpec query, ConfigSpec spec, QueryIterationsCallback qic)
            throws WTException, PersistenceException;

    /**
     * Unlike the other lookups, a navigation context yields a list of specs rather than one.
     */
    public List<ConfigSpec> getConfigSpecFor(NavCriteriaContext context) throws WTException;

    public ConfigSpec getConfigSpecFor(Iterated iterated) throws WTException;

    public ConfigSpec getDefaultConfigSpecFor(Class cls) throws WTException;

    /**
     * Container-scoped forms of the lookups above; the container is the extra argument.
     */
    public ConfigSpec getConfigSpecFor(Iterated iterated, WTContainerRef c) throws WTException;

    public ConfigSpec getDefaultConfigSpecFor(Class cls, WTContainerRef c) throws WTException;
}
