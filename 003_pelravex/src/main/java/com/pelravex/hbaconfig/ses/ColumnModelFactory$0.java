package com.pelravex.hbaconfig.ses;
