/*
 * Protects every path except /ping with a shared API token sent in a request header. The token
 * starts as a random value, and init replaces it with the first line of a file under the install
 * directory when that line is not blank. configure then wires the header filter to a manager that
 * holds the token. The manager takes its copy of the token when configure runs, so later changes
 * to the field don't reach it.
 */
package com.seldevel.vmdkbackup.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

@EnableWebSecurity
@Configuration
@Order(1)
public class APISecurityConfig extends WebSecurityConfigurerAdapter {
    private String principalRequestHeader = "x-vadpproxy-apitoken";
    /**
     * Fallback token, used when the file can't be read or its first line is blank.
     */
    private String principalRequestValue = randomToken();
    private static final Logger logger = LoggerFactory.getLogger(APISecurityConfig.class);

    @PostConstruct
    public void init(){
        String apikey = null;
    	try {
	        final String installDir = System.getProperty("INSTALL_DIR");
	        final String apikeyPath = String.format("%s/config/apitoken", installDir);
	        File apikeyFile = new File(apikeyPath);

	        // marked as read only.
	        apikeyFile.setWritable(false);
	        // Only the first line is read; any further lines are ignored.
	        BufferedReader br = new BufferedReader(new FileReader(apikeyFile));
	        apikey = br.readLine();
	        br.close();
    	} catch (Exception e){
            logger.error(e.getMessage(), e);
        }

        // Surrounding whitespace is trimmed, so a line of only spaces keeps the random token.
        if(apikey != null && !apikey.trim().isEmpty()){
            this.principalRequestValue = apikey.trim();
        }
    }

    private static String randomToken() {
        // 32 random bytes give 256 bits, which URL-safe Base64 without padding encodes as 43
        // characters.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String getApiToken() {
        return this.principalRequestValue;
    }

    protected void configure(HttpSecurity httpSecurity) throws Exception {
        APIKeyAuthFilter filter = new APIKeyAuthFilter(principalRequestHeader);

        filter.setAuthenticationManager(new ApiTokenAuthenticationManager(principalRequestValue));

        // With stateless sessions nothing is kept between calls, so each request except /ping must
        // carry the token header.
        httpSecurity.antMatcher("/**").csrf().disable().sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and().
            addFilter(filter).authorizeRequests().antMatchers("/ping")
            .permitAll().anyRequest().authenticated();
    }

    private static final class ApiTokenAuthenticationManager implements AuthenticationManager {

        private final String apiToken;

        public ApiTokenAuthenticationManager(final String apiToken) {
            this.apiToken = apiToken;
        }

        @Override
        public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
            // The principal is the header value the filter read. A null principal fails the equals
            // check and is rejected, as is any mismatch, including a difference only in case.
            final String principal = (String) authentication.getPrincipal();

            if (!apiToken.equals(principal)) {
                throw new BadCredentialsException("The API token was not found or not the expected value.");
            }

            authentication.setAuthenticated(true);
            return authentication;
        }
    }
}
