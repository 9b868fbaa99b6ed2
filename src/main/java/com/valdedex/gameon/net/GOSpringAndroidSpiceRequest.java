/*
 * Base for requests that share one RestTemplate setup. getRestTemplate takes the parent's template
 * and replaces its message converters with a UTF-8 string, form, JSON and resource set. When
 * extended logging or the debug flag is on, it also routes calls through the logging interceptor.
 * Subclasses build their URL and HttpEntity in their constructor and call getRestTemplate from
 * loadDataFromNetwork, so this setup is applied again on each load.
 */
package com.valdedex.gameon.net;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.google.common.collect.Lists;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class GOSpringAndroidSpiceRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {

    public GOSpringAndroidSpiceRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    @Override
    public RestTemplate getRestTemplate() {
        RestTemplate rest = super.getRestTemplate();

        // Stops the converter from writing an Accept-Charset header that lists every available
        // charset.
        StringHttpMessageConverter sc = new StringHttpMessageConverter(Charset.forName("UTF-8"));
        sc.setWriteAcceptCharset(false);

        ResourceHttpMessageConverter rc = new ResourceHttpMessageConverter();

        FormHttpMessageConverter fc = new FormHttpMessageConverter();
        fc.setCharset(Charset.forName("UTF-8"));

        MappingJackson2HttpMessageConverter jc = new MappingJackson2HttpMessageConverter();
        // Keeps Jackson's default media types and adds text/javascript, so responses sent with
        // that type are still read as JSON.
        ArrayList<MediaType> types = Lists.newArrayList(jc.getSupportedMediaTypes());
        types.add(new MediaType("text", "javascript", Charset.forName("UTF-8")));
        types.add(new MediaType("application", "json", Charset.forName("UTF-8")));
        jc.setSupportedMediaTypes(types);

        // Order matters: RestTemplate uses the first converter that can handle a type, so String
        // bodies, such as the JSON text the request classes build, go out unchanged through the
        // string converter and are not re-encoded by Jackson.
        rest.setMessageConverters(Lists.newArrayList(new HttpMessageConverter[]{sc, fc, jc, rc}));

        applyDebugRequest(rest);
        return rest;
    }

    private void applyDebugRequest(RestTemplate rest) {
        if (GameOnApplication.getInstance().isExtLogging() || Constants.DEBUG) {
            ClientHttpRequestInterceptor ri = new LoggingRequestInterceptor();
            List<ClientHttpRequestInterceptor> ris = Lists.newArrayList(ri);
            rest.setInterceptors(ris);

            // Buffered so the logging interceptor can read the response body
            rest.setRequestFactory(new InterceptingClientHttpRequestFactory(
                    new BufferingClientHttpRequestFactory(new SimpleClientHttpRequestFactory()), ris));
        }
    }

    /**
     * Returns null here; the huddle request classes override it with their URL or a fixed string.
     */
    public String createCacheKey() {
        return null;
    }
}
