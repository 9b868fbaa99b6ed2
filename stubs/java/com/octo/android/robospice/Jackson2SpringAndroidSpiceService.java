// Stand-in for robospice-spring-android 1.4.14: a SpiceService that gives each SpringAndroidSpiceRequest a
// RestTemplate with Jackson 2, form and string converters, and caches results in memory.
package com.octo.android.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.ObjectPersister;
import com.octo.android.robospice.persistence.ObjectPersisterFactory;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Jackson2SpringAndroidSpiceService extends SpiceService {

    private static final int CACHED_RESULTS_PER_CLASS = 50;

    @Override
    public CacheManager createCacheManager(Application application) {
        // Results are kept only in memory, in an LRU of 50 per result class, so they are lost with
        // the process; the real Jackson 2 service persists them as JSON files.
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new ObjectPersisterFactory(application) {
            @Override
            public <DATA> ObjectPersister<DATA> createObjectPersister(Class<DATA> clazz) {
                return new LruCacheObjectPersister<>(clazz, new LruCache<>(CACHED_RESULTS_PER_CLASS));
            }
        });
        return cacheManager;
    }

    /** Each request gets its own template, so requests running at once don't share converters. */
    private RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new MappingJackson2HttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        restTemplate.setMessageConverters(converters);
        restTemplate.setRequestFactory(new BodyDeleteRequestFactory());
        return restTemplate;
    }

    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        if (request.getSpiceRequest() instanceof SpringAndroidSpiceRequest) {
            ((SpringAndroidSpiceRequest<?>) request.getSpiceRequest()).setRestTemplate(createRestTemplate());
        }
        super.addRequest(request, listRequestListener);
    }

    /** HttpURLConnection requests that also send the body of a DELETE. */
    private static class BodyDeleteRequestFactory extends SimpleClientHttpRequestFactory {
        @Override
        protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
            super.prepareConnection(connection, httpMethod);
            if ("DELETE".equals(httpMethod)) {
                connection.setDoOutput(true);
            }
        }
    }
}
