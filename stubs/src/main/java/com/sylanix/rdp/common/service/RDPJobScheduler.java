// Stand-in for the maker's platform job runner, written from the RDPBaseService jobs in this tree (the search index
// services and tgOrderAutoCancelService): at start it schedules each RDPBaseService bean whose setting
// "rdp.job.<bean name>" gives a number of seconds, with Spring's scheduler, to run execute every that many seconds
// (the first run one interval after the start). A bean without the setting, or with 0, is not scheduled.
package com.sylanix.rdp.common.service;

import java.util.Date;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class RDPJobScheduler implements SmartInitializingSingleton {
	private static final Logger log = LoggerFactory.getLogger(RDPJobScheduler.class);

	@Autowired
	private ApplicationContext context;

	private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

	@Override
	public void afterSingletonsInstantiated() {
		scheduler.setThreadNamePrefix("rdp-job-");
		scheduler.initialize();
		for (Map.Entry<String, RDPBaseService> job : context.getBeansOfType(RDPBaseService.class).entrySet()) {
			final String name = job.getKey();
			final RDPBaseService service = job.getValue();
			long seconds;
			try {
				seconds = Long.parseLong(String.valueOf(RDPUtil.getSysConfig("rdp.job." + name)).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (seconds <= 0) {
				continue;
			}
			scheduler.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					try {
						service.execute(name);
					} catch (Exception e) {
						log.error("job " + name + " failed", e);
					}
				}
			}, new Date(System.currentTimeMillis() + seconds * 1000), seconds * 1000);
			log.info("job " + name + " runs every " + seconds + " s");
		}
	}

	@PreDestroy
	public void stop() {
		scheduler.shutdown();
	}
}
