package com.cytetor.example;

import com.cytetor.common.InvocationResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service using the starter (test sources only, not in the jar): a Feign client to a
 * downstream service, by default this same app, and caller endpoints that go through it.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class HelpFeignExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(HelpFeignExampleApplication.class, args);
    }

    /**
     * By default the client calls this same app on its own port. example.downstream-url points it
     * at another service.
     */
    @FeignClient(name = "downstream", url = "${example.downstream-url:http://localhost:${server.port:8080}}")
    public interface DownstreamClient {

        @GetMapping("/downstream/result")
        InvocationResult result(@RequestParam("state") String state, @RequestParam("message") String message);

        /**
         * The argument has no binding annotation, so the configured encoder turns it into
         * url-encoded fields for this content type.
         */
        @PostMapping(value = "/downstream/form", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
        Map<String, String> form(Object form);

        @GetMapping("/downstream/fail")
        InvocationResult fail();
    }

    @Autowired
    private DownstreamClient downstream;

    /** downstream: answers the state and message it is asked for */
    @GetMapping("/downstream/result")
    public InvocationResult downstreamResult(InvocationResult result) {
        // state, message and customState are bound from query parameters, so the answer carries
        // exactly the state the caller asked for.
        return result;
    }

    /** downstream: answers the form fields it received */
    @PostMapping("/downstream/form")
    public Map<String, String> downstreamForm(@RequestParam Map<String, String> form) {
        return form;
    }

    /** downstream: fails with HTTP 500 */
    @GetMapping("/downstream/fail")
    public InvocationResult downstreamFail() {
        // Unhandled here, so the Feign caller sees an HTTP 500.
        throw new IllegalStateException("downstream failure");
    }

    @GetMapping("/call/result")
    public InvocationResult callResult(@RequestParam String state, @RequestParam String message) {
        // A non-success state is thrown by the client as UnifyException instead of being returned.
        return downstream.result(state, message);
    }

    @GetMapping("/call/form")
    public Map<String, String> callForm(InvocationResult form) {
        // Bound from this request's query parameters, then sent on as a form body.
        return downstream.form(form);
    }

    @GetMapping("/call/fail")
    public InvocationResult callFail() {
        return downstream.fail();
    }
}
