package com.torrotix.ureport;

/**
 * A string constant within a concatenated column path; its column path is the constant itself.
 */
public class ConstantQueryColumnPath
implements QueryColumnPath {
    private final String value;
    private String alias;
    
    
    public ConstantQueryColumnPath(String value) {
        this.value = value;
    }
    
    
    /**
     * The literal value, without its quotes, stands where a column path would.
     */
    public String getColumnPath() {
        return value;
    }
    
    
    public AggregateFunction getFunction() {
        return null;
    }
    
    
    public boolean hasFunction() {
        return false;
    }
    
    
    public String getAlias() {
        return alias;
    }
    
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
