/*
 * Binds one Hibernate session and transaction to the thread serving a request. getSession opens
 * them lazily and keeps them in a ThreadLocal. doFilter runs the rest of the chain, commits only
 * if the transaction is still active and the response status is below 400, and then, in a finally
 * block, clears the ThreadLocal, rolls back whatever is still active and closes the session.
 * Cleanup only finds sessions opened on the thread that runs doFilter.
 */
package com.torrotix.ureport.server;

import com.torrotix.persistence.hibernate.SessionLookup;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Gives each HTTP request one Hibernate session and transaction, opened when the request first
 * asks for it; the transaction is committed when the request ends, or rolled back when the request
 * failed.
 */
class RequestSessionFilter implements Filter, SessionLookup {
    private final SessionFactory sessionFactory;
    /**
     * Servlet containers reuse threads, so the finally block in doFilter must remove the entry;
     * otherwise the next request on this thread would get a closed session.
     */
    private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    
    RequestSessionFilter(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
    
    /**
     * @return the session of the current request, with its transaction begun.
     */
    @Override
    public Session getSession() {
        Session session = sessions.get();
        // Lazy opening means a request that never asks for a session opens no connection, and
        // doFilter then has nothing to clean up.
        if (session == null) {
            session = sessionFactory.openSession();
            session.beginTransaction();
            sessions.set(session);
        }
        return session;
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
            
            Session session = sessions.get();
            // The status check keeps failed responses, such as a 404 or 500 from the resource,
            // from being committed; the finally block then rolls them back. The isActive check
            // covers code in the chain that has already ended the transaction itself.
            if (session != null && session.getTransaction().isActive()
                    && ((HttpServletResponse) response).getStatus() < 400) {
                session.getTransaction().commit();
            }
        }
        finally {
            Session session = sessions.get();
            if (session != null) {
                // The entry is removed before rollback and close, so the thread is left clean even
                // if either of them throws.
                sessions.remove();
                Transaction transaction = session.getTransaction();
                // The transaction is still active here when the commit was skipped or when the
                // chain threw; after a successful commit it is not.
                if (transaction.isActive()) {
                    transaction.rollback();
                }
                session.close();
            }
        }
    }
    
    @Override
    public void init(FilterConfig filterConfig) {
    }
    
    @Override
    public void destroy() {
    }
}
