/*
 * Persists a report as a JPA entity in REP_REPORT, keeping its Query and OutputConfig as JSON text
 * in LOB columns and caching the parsed objects in transient fields. Each report is tied by id to
 * a security resource. The constructor either creates that resource, after checking the
 * report-create permission and adding it to the configured system team, or adopts an existing id.
 * Renaming a report pushes the new name to the resource. run binds the given parameters into the
 * default script resolver, lets the query apply them to its criteria, and then runs it.
 */
package com.torrotix.ureport.server.database;

import static com.torrotix.ureport.UReportConfiguration.REPORT_CREATE_ACTION_NAME;
import static com.torrotix.ureport.UReportConfiguration.REPORT_RESOURCE_TYPE_NAME;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.security.Action;
import com.torrotix.security.Authority;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityRuntimeException;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.output.OutputConfig;
import com.torrotix.ureport.scripting.ScriptResolver;
import com.torrotix.ureport.scripting.ScriptResolverFactory;
import com.torrotix.ureport.server.providers.OutputConfigJSONProvider;
import com.torrotix.ureport.server.providers.QueryJSONProvider;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "name"), name = "REP_REPORT")
public class DatabaseReport implements Report {
    /**
     * Shared by every instance and used to convert in both directions between the objects and the
     * stored JSON text.
     */
    private static final QueryJSONProvider queryJsonProvider = new QueryJSONProvider();
    private static final OutputConfigJSONProvider outputConfigJsonProvider = new OutputConfigJSONProvider();
    
    @Id
    @Column(name = "ID")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "NAME")
    @Length(max = 100)
    private String name;
    
    @Column(name = "DESCRIPTION")
    @Length(max = 4000)
    private String description;
    
    @Lob
    @Column(name = "QUERY")
    private String queryJson;
    
    @Transient
    private Query query;
    
    @Lob
    @Column(name = "OUTPUT_CONFIG")
    private String outputConfigJson;
    
    @Transient
    private OutputConfig outputConfig;
    
    @Column(name = "RESOURCE_ID")
    @Length(max = 36)
    private String resourceId;
    
    protected DatabaseReport() {
        // required for hibernate
    }
    
    /**
     * Security setup runs first, so resourceId is set before setName, whose updateResourceName
     * looks the resource up by that id; setQuery then rejects a null query.
     */
    protected DatabaseReport(UUID id, String name, String resourceId, Query query) {
        if (resourceId == null) {
            Action createAction = SecurityConfiguration.getActionFactory().getActionByName(REPORT_CREATE_ACTION_NAME);
            Authority.getInstance().assertPermission(createAction);
            
            initSecurityResource(name);
        } else {
            setSecurityResourceId(resourceId);
        }
        
        setId(id);
        setName(name);
        setQuery(query);
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    protected void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Null, empty and whitespace-only names are all rejected.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name is required");
        }
        // Setting the same name again does nothing, so a repeated setName("Sales") makes no
        // resource lookup.
        if (!StringUtils.equals(this.name, name)) {
            this.name = name;
            
            updateResourceName();
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public Query getQuery() {
        // Entities loaded from the database hold only queryJson, so the Query is parsed on first
        // access and cached afterwards.
        if (query == null) {
            try {
                query = queryJsonProvider.toObject(new JSONObject(queryJson));
            }
            catch (JSONException e) {
                throw new RuntimeException("Error converting report query from JSON.");
            }
        }
        
        return query;
    }

    @Override
    public void setQuery(Query query) {
        if (query == null) {
            throw new IllegalArgumentException("Query is required");
        }
        
        // The query is serialized before the field is assigned, so a conversion failure leaves
        // queryJson and query both at their old values.
        try {
            queryJson = queryJsonProvider.toJSON(query).toString();
        }
        catch (JSONException e) {
            throw new RuntimeException("Error converting report query to JSON.");
        }
        this.query = query;
    }

    @Override
    public OutputConfig getOutputConfig() {
        // No stored JSON means getOutputConfig returns null without parsing.
        if ((outputConfig == null) && (outputConfigJson != null)) {
            try {
                outputConfig = outputConfigJsonProvider.toObject(new JSONObject(outputConfigJson));
            }
            catch (JSONException e) {
                throw new RuntimeException("Error converting report query from JSON.");
            }
        }
        
        return outputConfig;
    }

    @Override
    public void setOutputConfig(OutputConfig outputConfig) {
        // Passing null clears both the JSON column and the cached object.
        if (outputConfig == null) {
            outputConfigJson = null;
        }
        else {
            try {
                outputConfigJson = outputConfigJsonProvider.toJSON(outputConfig).toString();
            }
            catch (JSONException e) {
                throw new RuntimeException("Error converting report query to JSON.");
            }
        }
        this.outputConfig = outputConfig;
    }

    public SecurityResourceType getResourceType() {
        return SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(REPORT_RESOURCE_TYPE_NAME);
    }

    protected String getResourceName() {
        return getName();
    }

    /**
     * Creates and registers a resource only when no id is held; otherwise it returns the existing
     * resource fetched by id.
     */
    protected SecurityResource initSecurityResource(String name) {
        SecurityResource resource = null;
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory();
        TeamFactory teamFactory = SecurityConfiguration.getTeamFactory();
        
        if (resourceId == null) {
            try {
                resource = resourceFactory.createResource(getResourceType(), name);
                
                // add resource to system team
                UReportConfiguration config = UReportConfiguration.getInstance();
                String systemTeamId = config.getSystemSecurityTeamId();
                TeamSpace sysTeam = null;
                // A configured system team id takes precedence; the team name is consulted only
                // when the id is null, and if neither resolves, the resource joins no team.
                if (systemTeamId != null) {
                    sysTeam = teamFactory.getTeamById(systemTeamId);
                }
                else {
                    String systemTeamName = config.getSystemSecurityTeamName();
                    if (systemTeamName != null) {
                        sysTeam = teamFactory.getTeamByName(systemTeamName);
                    }
                }
                
                if (sysTeam != null) {
                    SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                            null, resource, sysTeam);
                }
                
                // The id is recorded only after the team step succeeds, so a SecurityException
                // leaves resourceId null.
                resourceId = resource.getId();
            }
            catch (com.torrotix.security.SecurityException e) {
                throw new SecurityRuntimeException(e);
            }
        }
        else {
            resource = resourceFactory.getResourceById(resourceId);
        }
        
        return resource;
    }
    
    @Override
    public SecurityResource getSecurityResource() {
        // The resource is fetched by id on every call instead of being cached in this object.
        return (resourceId == null) ? null : SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
    }

    public String getSecurityResourceId() {
        return resourceId;
    }

    public void setSecurityResourceId(String resourceId) {
        // Once a non-null id is held, only the same id or null is accepted; changing "a" to "b"
        // throws, while changing "a" to null is allowed.
        if (this.resourceId != null && resourceId != null && !ObjectUtil.isEqual(this.resourceId, resourceId)) {
            throw new IllegalStateException("Security resource id can not be changed once set.");
        }

        this.resourceId = resourceId;
    }
    
    protected void updateResourceName() {
        // Does nothing when the report has no resource id.
        SecurityResource resource = getSecurityResource();
        if (resource != null) {
            resource.setName(getResourceName());
        }
    }

    @Override
    public QueryResultList run(ReportParameters parameters) {
        // Uses the cached Query from getQuery, parsing it from JSON only if it has not been loaded
        // yet.
        Query query = getQuery();
        
        ScriptResolver scriptResolver = ScriptResolverFactory.getDefaultScriptResolver();
        // Exposes the parameters to scripts under the name "params" before the criteria are
        // updated with them.
        scriptResolver.bind("params", parameters);
        
        query.updateCriteriaWithParameters(parameters, scriptResolver);
        
        return query.run();
    }
}
