/*
 * Serves OAuth2 client records read from a classpath properties file, rereading the file whenever
 * its modification time differs from the last one seen. Each lookup first calls loadProp. loadProp
 * builds a whole new map keyed by client id and swaps it into the volatile field, so readers see
 * either the old map or the new one, never a half-built one. Every client gets the
 * client_credentials grant and read/write scopes. Only the id, secret and authorities come from
 * the file.
 */
package com.velvera.spm.web.security.oauth2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;

public class SpmClientDetailService implements ClientDetailsService {
	private static Logger logger = LoggerFactory.getLogger(SpmClientDetailService.class);

	public static final String CONSUMER_DETAIL_PROPERTIES = "consumerDetail.properties";
	/**
	 * Zero at start, so a file with any other modification time is read on the first lookup.
	 */
	private long mTime;
	// Replaced whole on a reload, while request threads read it.
	private volatile Map<String, ClientDetails> clientDetailsStore = new HashMap<String, ClientDetails>();
	
	  @Override
	    public ClientDetails loadClientByClientId(String clientId) throws ClientRegistrationException {
		  // Rereads the file first when it has changed, so edits take effect without a restart; an
		  // unknown id then raises NoSuchClientException.
		  loadProp();
		  ClientDetails cd = clientDetailsStore.get(clientId);
		  if (cd == null) {
			  throw new NoSuchClientException("No client with requested id: " + clientId);
		  }
	     return cd;
	    }
	  
	  private void loadProp() {
			ClassPathResource res = new ClassPathResource(CONSUMER_DETAIL_PROPERTIES);
			Map<String, BaseClientDetails> details = new HashMap();
			try {
				Properties prop = new Properties();
				// getFile needs the resource to be a plain file on disk; otherwise the IOException
				// goes to the catch below and the current store stays in use.
				if(mTime != res.getFile().lastModified())
				{
					mTime = res.getFile().lastModified();
					try (InputStream in = res.getInputStream()) {
						prop.load(in);
					}
				}
				else{
					return;
				}
					
				
					
				for (Map.Entry<Object, Object> entry : prop.entrySet()) {

					String key = entry.getKey().toString();
					// Keys must be exactly consumer.field, e.g. app1.secret; keys like app1 or
					// a.b.c are skipped.
					String[] keyArr = key.split("\\.");
					if (keyArr.length != 2) {
						continue;
					}
				    
					String consumerName = keyArr[0];
					BaseClientDetails cd = details.get(consumerName);
					if (cd == null) {
						 cd = new BaseClientDetails();
						 details.put(consumerName, cd);
					}
					String field = keyArr[1];
					String value = entry.getValue().toString();
					

					if (field.equals("key")) {
						   cd.setClientId(value);
					}

					if (field.equals("secret")) {
						cd.setClientSecret(value);
					}

					List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
					if (field.equals("authorities")) {
						for (String role : value.split(",")) {
							authorities.add(new SimpleGrantedAuthority(role));
						}
					}

					// Properties are iterated in hash order, so the order of lines is not fixed.
					// ROLE_ADMIN is only a placeholder while no authorities line has been seen for
					// the consumer. A later authorities line replaces it, and an earlier one is
					// kept because the list is no longer empty.
					if (authorities.size() == 0 && cd.getAuthorities().isEmpty()) {
						authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
					}

					// keep roles already read for this consumer
					if (authorities.size() > 0) {
						cd.setAuthorities(authorities);
					}

					cd.setAuthorizedGrantTypes(Arrays.asList("client_credentials"));

					cd.setScope(Arrays.asList("read", "write"));
					
					// The single "true" entry makes BaseClientDetails treat every scope as
					// auto-approved.
					cd.setAutoApproveScopes(Arrays.asList("true"));

				}
				
				// Example: app1.key=abc, app1.secret=s and app1.authorities=ROLE_A,ROLE_B yield
				// one entry under "abc" with roles ROLE_A and ROLE_B. The consumer name app1 only
				// groups the lines.
				Map<String, ClientDetails> store = new HashMap<String, ClientDetails>();
				for(Map.Entry<String,BaseClientDetails> entry : details.entrySet())
				{
					store.put(entry.getValue().getClientId(), entry.getValue());
				}
				clientDetailsStore = store;

			} catch (IOException ex) {
				logger.error("Load " + CONSUMER_DETAIL_PROPERTIES + " faile.", ex);
			}
		}

}
