/*
 * Runs the example application on a free fixed port and checks the starter end to end. The tests
 * cover auto-configuration conditions and default properties, business states thrown from Feign
 * results, form and JSON encoding, 5xx error decoding, web-side answers to Feign failures,
 * interceptor order around each client kind, request logging and response decoding. Two Recorder
 * interceptor beans and the mocked clients append to the shared calls list, so tests can assert
 * the order in which the chain ran.
 */
package com.cytetor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cytetor.autoconfig.HelpFeignAutoConfiguration;
import com.cytetor.autoconfig.HelpWebAutoConfiguration;
import com.cytetor.common.InvocationResult;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.example.HelpFeignExampleApplication.DownstreamClient;
import com.cytetor.exception.HelpHystrixBadRequestException;
import com.cytetor.feign.HelpFeignExceptionAspect;
import com.cytetor.feign.analysis.HelpInvocationResultFeignAnalysis;
import com.cytetor.feign.coder.HelpFeignFormEncoder;
import com.cytetor.feign.coder.HelpFeignResponseDecoder;
import com.cytetor.feign.interceptor.FeignClientExecutor;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptorBeanPostProcess;
import com.cytetor.feign.interceptor.HelpInterceptableFeignClientProxy;
import com.cytetor.processor.HelpFeignConfigPostProcess;

import feign.Client;
import feign.FeignException;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;
import feign.RetryableException;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;
import org.springframework.cloud.openfeign.loadbalancer.HelpInterceptableFeignBlockingLoadBalancerClient;
import org.springframework.cloud.openfeign.ribbon.HelpInterceptableLoadBalancerFeignClient;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;

/**
 * The starter's jobs, in the example service as Spring Boot joins it through spring.factories.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "logging.level.com.cytetor.logger=DEBUG", "hystrix.threadpool.default.coreSize=20" })
@ExtendWith(OutputCaptureExtension.class)
class HelpFeignStarterTest {

    // Chosen once, when the class loads, so that the port registered below and the URL asserted in
    // the logging test agree.
    static final int PORT = SocketUtils.findAvailableTcpPort();

    // Static and shared by every test and by the Recorder beans in the context, so tests that read
    // it clear it first.
    static final List<String> calls = new ArrayList<>();

    // A fixed GET request, used both as the request attached to built responses and as the input
    // when clients are executed directly.
    static final Request request = Request.create(Request.HttpMethod.GET, "http://localhost/x",
            Collections.emptyMap(), null, StandardCharsets.UTF_8);

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // Supplies the port before the context starts, so the DEFINED_PORT server and the Feign
        // client's ${server.port} default both resolve to PORT.
        registry.add("server.port", () -> PORT);
    }

    /** Registered in reverse of their order, which the client wrapper must restore. */
    @TestConfiguration
    static class Interceptors {
        @Bean
        Recorder second() {
            return new Recorder("second", 2);
        }

        @Bean
        Recorder first() {
            return new Recorder("first", 1);
        }
    }

    // Interceptor that records its name and then always hands on to the executor, so the chain is
    // never cut short. getOrder gives the order the tests expect: first (1) before second (2).
    static class Recorder implements HelpFeignClientInterceptor, Ordered {
        final String name;
        final int order;

        Recorder(String name, int order) {
            this.name = name;
            this.order = order;
        }

        @Override
        public Response intercept(Request request, Request.Options options, FeignClientExecutor executor) throws IOException {
            calls.add(name);
            return executor.execute(request, options);
        }

        @Override
        public int getOrder() {
            return order;
        }
    }

    @Autowired
    DownstreamClient downstream;

    @Autowired
    ApplicationContext context;

    @Autowired
    TestRestTemplate rest;

    // Builds a Feign response with the given status and a JSON Content-Type around the shared
    // request, so decoding that chooses by media type treats the body as JSON.
    static Response response(int status, String json) {
        return Response.builder().status(status).request(request)
                .headers(Collections.singletonMap("Content-Type", Collections.singletonList("application/json")))
                .body(json, StandardCharsets.UTF_8).build();
    }

    @Test
    void autoConfigurationNeedsFeignAndHonoursTheErrorCheckSwitch() {
        // Without FeignAutoConfiguration the starter adds no form encoder. With it, the encoder
        // appears, and help.context.auto-error-throw=false leaves out the exception aspect.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(HelpFeignAutoConfiguration.class));
        runner.run(c -> assertThat(c).doesNotHaveBean(HelpFeignFormEncoder.class));
        runner.withConfiguration(AutoConfigurations.of(FeignAutoConfiguration.class))
                .withPropertyValues("help.context.auto-error-throw=false")
                .run(c -> assertThat(c).hasSingleBean(HelpFeignFormEncoder.class).doesNotHaveBean(HelpFeignExceptionAspect.class));
    }

    @Test
    void defaultSettingsYieldToTheUserAndToBootstrap(@Autowired Environment environment) {
        // The retry count comes from the starter's defaults, while the test's own coreSize of 20
        // is expected to survive rather than be replaced.
        assertEquals("1", environment.getProperty("ribbon.MaxAutoRetriesNextServer"));
        assertEquals("20", environment.getProperty("hystrix.threadpool.default.coreSize"));
        // When an environment's first source is named bootstrap, the post processor adds no
        // defaults, so the retry property stays unset.
        StandardEnvironment bootstrap = new StandardEnvironment();
        bootstrap.getPropertySources().addFirst(new MapPropertySource("bootstrap", Collections.emptyMap()));
        new HelpFeignConfigPostProcess().postProcessEnvironment(bootstrap, null);
        assertNull(bootstrap.getProperty("ribbon.MaxAutoRetriesNextServer"));
    }

    @Test
    void businessErrorCheckThrowsTheRemoteState() {
        // State 0000 passes through as a normal result. State 1001 makes the Feign call throw
        // UnifyException with the remote state and message. An unknown state x is reported as
        // 9999, the same value UnifyErrorCode.parse gives for unknown input.
        assertEquals("ok", downstream.result("0000", "ok").getMessage());
        UnifyException e = assertThrows(UnifyException.class, () -> downstream.result("1001", "bad"));
        assertEquals("1001", e.getState());
        assertEquals("bad", e.getMessage());
        assertEquals(UnifyErrorCode.UNKNOW_FAIL.getCode(),
                assertThrows(UnifyException.class, () -> downstream.result("x", "?")).getState());
    }

    @Test
    void formEncoding() {
        InvocationResult bean = new InvocationResult(UnifyErrorCode.SUCCESS, "a b&c");
        // The bean goes out as form fields, and the null customState is absent from what the
        // downstream received. The space and ampersand in "a b&c" come back intact. TreeMap sorts
        // the keys so the comparison does not depend on map order.
        assertEquals("{message=a b&c, state=0000}", new TreeMap<>(downstream.form(bean)).toString());

        Encoder encoder = context.getBean(Encoder.class);
        RequestTemplate json = new RequestTemplate().header("Content-Type", "application/json");
        // With a JSON Content-Type the same encoder writes JSON instead, keeping the null
        // customState and the field order state, customState, message.
        encoder.encode(bean, InvocationResult.class, json);
        assertEquals("{\"state\":\"0000\",\"customState\":null,\"message\":\"a b&c\"}", new String(json.body(), StandardCharsets.UTF_8));

        RequestTemplate form = new RequestTemplate().header("Content-Type", "application/x-www-form-urlencoded");
        // A List body under a form Content-Type is refused with a UnifyException of state 1001.
        UnifyException refused = assertThrows(UnifyException.class, () -> encoder.encode(Arrays.asList(bean), List.class, form));
        assertEquals(UnifyErrorCode.VALIDATE_FAILD.getCode(), refused.getState());
    }

    @Test
    void errorDecodingTurnsOnly5xxIntoBadRequest() {
        // The downstream endpoint throws and answers with HTTP 500, and the Feign call surfaces as
        // HelpHystrixBadRequestException with TRANS_UNKNOW. A 404 decoded directly still yields
        // Feign's ordinary NotFound.
        assertEquals(UnifyErrorCode.TRANS_UNKNOW,
                assertThrows(HelpHystrixBadRequestException.class, () -> downstream.fail()).getErrorCode());
        assertTrue(context.getBean(ErrorDecoder.class).decode("k", response(404, "")) instanceof FeignException.NotFound);
    }

    @Test
    void webSideAnswersFeignFailuresWithAnInvocationResult() throws Throwable {
        // /call/fail returns InvocationResult, so the web side answers the Feign failure with an
        // InvocationResult of state 9002 and a fixed message.
        InvocationResult failed = rest.getForObject("/call/fail", InvocationResult.class);
        assertEquals(UnifyErrorCode.TRANS_UNKNOW.getCode(), failed.getState());
        assertEquals("HTTP服务器内部通讯错误,对方服务器执行失败", failed.getMessage());
        // A business error with state 1001 reaching the web side ends as HTTP status 500.
        assertEquals(500, rest.getForEntity("/call/result?state=1001&message=bad", String.class).getStatusCodeValue());

        MockHttpServletRequest call = new MockHttpServletRequest();
        // handle takes the return type from this attribute, and without it handlers would be
        // offered Void.class. With callFail the type is InvocationResult, and a connection-level
        // RetryableException is answered with NETWORK_FAIL (9001).
        call.setAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE,
                new HandlerMethod(context.getBean(HelpFeignExampleApplication.class), "callFail"));
        Object body = context.getBean(HelpWebAutoConfiguration.class).handle(call,
                new RetryableException(-1, "refused", Request.HttpMethod.GET, null, request));
        assertEquals(UnifyErrorCode.NETWORK_FAIL.getCode(), ((InvocationResult) body).getState());
    }

    @Test
    void interceptorsRunInOrderAroundEachKindOfClient() throws IOException {
        // In the running context, the Feign Client bean is the ribbon load-balancer client already
        // wrapped for interception.
        assertTrue(context.getBean(Client.class) instanceof HelpInterceptableLoadBalancerFeignClient);
        HelpFeignClientInterceptorBeanPostProcess postProcess = context.getBean(HelpFeignClientInterceptorBeanPostProcess.class);
        Client[] clients = { mock(LoadBalancerFeignClient.class), mock(FeignBlockingLoadBalancerClient.class), mock(Client.class) };
        // Each client kind is paired with the wrapper buildClient should produce: each
        // load-balancer client keeps a load-balancer subclass, and a plain client gets the generic
        // proxy.
        Class<?>[] wrappers = { HelpInterceptableLoadBalancerFeignClient.class,
                HelpInterceptableFeignBlockingLoadBalancerClient.class, HelpInterceptableFeignClientProxy.class };
        for (int i = 0; i < clients.length; i++) {
            // The stubbed delegate records "call", which shows that it ran last, after both
            // interceptors.
            when(clients[i].execute(any(), any())).thenAnswer(invocation -> {
                calls.add("call");
                return response(200, "{}");
            });
            calls.clear();
            Client client = postProcess.buildClient(clients[i]);
            assertEquals(wrappers[i], client.getClass());
            client.execute(request, new Request.Options());
            assertEquals(Arrays.asList("first", "second", "call"), calls);
        }
    }

    @Test
    void requestLoggingKeepsTheResponseReadable(CapturedOutput output) {
        calls.clear();
        // A real call through the context's client, so there is no "call" entry. The DEBUG logger
        // set in the test properties prints the method and URL, the status and the body. The
        // result still decodes with its message after logging.
        assertEquals("logged", downstream.result("0000", "logged").getMessage());
        assertEquals(Arrays.asList("first", "second"), calls);
        assertThat(output.getOut()).contains("GET => http://localhost:" + PORT + "/downstream/result?state=0000&message=logged",
                "[200]", "\"message\":\"logged\"");
    }

    @Test
    void responseDecoderReportsUndecodableAndFailedResults() {
        // Builds a decoder with only the InvocationResult analysis and a SpringDecoder over the
        // context's converters, so decoding can be driven without a network call.
        HelpFeignResponseDecoder decoder = new HelpFeignResponseDecoder(
                Collections.singletonList(context.getBean(HelpInvocationResultFeignAnalysis.class)),
                new SpringDecoder(() -> context.getBean(HttpMessageConverters.class)));
        // A 200 response that is not JSON is reported as UNKNOW_FAIL. A decodable result with
        // state 1001 is thrown as UnifyException.
        assertEquals(UnifyErrorCode.UNKNOW_FAIL, assertThrows(HelpHystrixBadRequestException.class,
                () -> decoder.decode(response(200, "not json"), InvocationResult.class)).getErrorCode());
        assertEquals("1001", assertThrows(UnifyException.class,
                () -> decoder.decode(response(200, "{\"state\":\"1001\"}"), InvocationResult.class)).getState());
    }
}
